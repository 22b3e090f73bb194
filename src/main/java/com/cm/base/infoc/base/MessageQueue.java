/*
 * Hands items to one listener on a lazily started background thread that exits after an idle wait.
 * enqueue adds the item and notifies under the queue's lock. The worker polls under that lock but
 * calls the listener outside it, so a slow listener does not block enqueue. Only the first worker
 * sleeps three seconds before draining.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 消息队列，由单个工作线程依次交给监听者处理，空闲超时后线程退出
 */
public final class MessageQueue<E> {

    public interface Listener<E> {

        void accept(E item);
    }

    final Listener<E> listener;
    /**
     * Milliseconds the worker waits on an empty queue before ending itself.
     */
    int idleTimeoutMs = 17000;

    boolean firstRun = true;
    Thread worker = null;
    final Queue<E> queue = new LinkedList<>();

    static final class ListenerHolder<E> {

        Listener<E> listener = null;
    }

    MessageQueue(ListenerHolder<E> holder) {
        this.listener = holder.listener;
    }

    public final void enqueue(E item) {
        if (item == null) {
            return;
        }

        synchronized (queue) {
            queue.offer(item);
            if (worker == null) {
                worker = new Thread() {
                    public final void run() {
                        Logger.d("创建消费队列线程");
                        if(firstRun)
                        {
                            firstRun = false;
                            try {
                                sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        while (true) {
                            final E data;
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    try {
                                        queue.wait(idleTimeoutMs);
                                        if (queue.isEmpty()) {
                                            // Cleared under the lock, so the next enqueue sees
                                            // null and starts a new thread rather than relying on
                                            // this one.
                                            worker = null;
                                            break;
                                        }
                                    } catch (InterruptedException e) {
                                        worker = null;
                                        break;
                                    }
                                }
                                data = queue.poll();
                            }
                            if (listener != null) {
                                listener.accept(data);
                            }
                        }
                    }
                };
                worker.start();
            }
            // Wakes a worker parked in wait; a thread that was just started finds the item on its
            // own first check.
            queue.notify();
        }
    }

}

/*
 * Raw ArrayList that, in debug mode, throws when add, addAll, clear or remove(int) runs on any
 * thread other than the PhoenixThread executor thread. In debug mode its iterators are also
 * wrapped so that every call made from any other thread throws. Outside debug mode these methods
 * behave exactly like ArrayList, and the ArrayList methods not overridden here are never checked.
 */
package com.miterix;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PhoenixList<E> extends ArrayList
{
    @Override
    public boolean add(Object obj) {
        if (PhoenixCloud.isDebug() && !PhoenixThread.isCurrentThreadInExecutor())
        {
            throw new RuntimeException("add called in : " + Thread.currentThread().getName());
        }
        return super.add(obj);
    }

    @Override
    public boolean addAll(@NonNull Collection collection) {
        if (PhoenixCloud.isDebug() && !PhoenixThread.isCurrentThreadInExecutor())
        {
            throw new RuntimeException("addAll called in : " + Thread.currentThread().getName());
        }
        return super.addAll(collection);
    }

    @Override
    public void clear() {
        // The list is emptied before the thread check, so a debug-mode exception from this method
        // comes after the contents are already gone.
        super.clear();
        if (PhoenixCloud.isDebug() && !PhoenixThread.isCurrentThreadInExecutor())
        {
            throw new RuntimeException("clear called in : " + Thread.currentThread().getName());
        }
    }

    @NonNull
    @Override
    public Iterator iterator() {
        if (PhoenixCloud.isDebug() == false) {
            return super.iterator();
        }

        // The owner is the executor thread from PhoenixThread, not the thread calling iterator().
        // An iterator made elsewhere fails on its first use, and if the executor has no thread yet
        // the owner is null and every call throws.
        return new ThreadCheckedIterator(super.iterator(), PhoenixThread.getCurrentThread());
    }

    @Override
    public Object remove(int index) {
        if (PhoenixCloud.isDebug() && !PhoenixThread.isCurrentThreadInExecutor())
        {
            throw new RuntimeException("remove called in : " + Thread.currentThread().getName());
        }
        return super.remove(index);
    }

    class ThreadCheckedIterator implements Iterator
    {
        private final Iterator delegate;
        Thread ownerThread;

        public ThreadCheckedIterator(Iterator delegate, Thread ownerThread)
        {
            this.delegate = delegate;
            this.ownerThread = ownerThread;
        }

        /**
         * Either returns true or throws, so callers can ignore the result.
         */
        boolean checkThread()
        {
            if (Thread.currentThread() != ownerThread)
                throw new RuntimeException("Iterator accessed from the wrong thread " + Thread.currentThread().getName());
            return true;
        }

        @Override
        public boolean hasNext() {
            checkThread();
            return delegate.hasNext();
        }

        @Override
        public Object next() {
            checkThread();
            return delegate.next();
        }

        @Override
        public void remove() {
            checkThread();
            delegate.remove();
        }
    }
}

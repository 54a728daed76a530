package com.midadex.isimilar.util;

/**
 * 可重用的Iterator
 */
public interface ReuseableIterator<T> {
    /**
     * 获得当前迭代值，并将迭代指针指向下一个
     */
    public T next();
    /**
     * 将迭代结果赋予给定参数，并将迭代指针指向下一个
     * 
     * @param reuse the object to place the result of next call
     * @return the old next element
     */
    public T next(T reuse);
    /**
     * 清除当前迭代内容
     */
    public void remove();
}

/*
 * Walks an array front to back with a cursor that advances only on a successful read; the iterator
 * is read-only, so removal is refused.
 */
package runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A simple Iterator implementation that returns all the elements of an array. */
public final class ArrayIterator<T> implements Iterator<T> {
    public final T[] array;
    public int index;

    public ArrayIterator(T[] array) {
        this.array = array;
    }

    @Override
    public boolean hasNext() {
        return index < array.length;
    }

    @Override
    public T next() {
        try {
            return array[index++];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // Undo the post-increment so a failed read leaves index at array.length and hasNext
            // keeps returning false.
            index--;
            throw new NoSuchElementException(ex.getMessage());
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

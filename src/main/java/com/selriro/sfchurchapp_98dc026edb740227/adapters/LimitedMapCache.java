/*
 * A map that holds at most mMax entries and evicts in insertion order. Keys enter a FIFO queue,
 * and once the queue is longer than the limit the oldest key is dropped from the map; get does not
 * change that order.
 */
package com.selriro.sfchurchapp_98dc026edb740227.adapters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class LimitedMapCache<K, V> {
    private int mMax;
    private HashMap<K, V> map;
    private Queue<K> queue;

    public LimitedMapCache(int max) {
        mMax = max;
        queue = new LinkedList<K>();
        map = new HashMap<K, V>(mMax);
    }

    public void add(K id, V value) {
        queue.add(id);
        map.put(id, value);
        // With a limit of 10, the eleventh add removes the first key added, even if that key was
        // read recently.
        if (queue.size() > mMax) {
            K old = queue.remove();
            map.remove(old);
        }
    }

    public V get(K id) {
        return map.get(id);
    }

    public void clear(){
        queue.clear();
        map.clear();
    }
}

/*
 * Keeps the most recent locations in a fixed-size ring. push overwrites the slot at head and
 * returns what it displaced. toList copies the non-null entries in array order, which is not
 * insertion order once the ring has wrapped. reset discards everything.
 */
package unnamed;

import com.kl.kitlocate.class_interface.KLLocationValue;

import java.util.ArrayList;

public class BoundedLocationBuffer {
    
    private KLLocationValue[] buffer;
    private int head;
    private final int capacity;
    
    public BoundedLocationBuffer(int size) {       
        this.capacity = size;
        this.reset();
    }
    
    public KLLocationValue[] getBuffer() {
        return buffer;
    }
    
    public ArrayList<KLLocationValue> toList() {
        ArrayList<KLLocationValue> result = new ArrayList<KLLocationValue>();
        for(KLLocationValue location : buffer) {
            if (location != null) {
                result.add(location);
            }
        }
        return result;    
    }
    
    /**
     * Null locations are ignored, and the call returns null. head wraps modulo capacity, so with
     * capacity 3 the fourth push returns the first location pushed.
     */
    public KLLocationValue push(KLLocationValue location) {
        KLLocationValue pulledOut = null;
        if (location != null) {
           pulledOut = buffer[head];
            buffer[head] = location;
            head = (head + 1) % capacity;
        }
        return pulledOut;
    }
    
    public void pushAll(ArrayList<KLLocationValue> locations) {
        for(KLLocationValue location : locations){
           push(location);
        }
    }
    
    public void reset() {
        buffer = new KLLocationValue[capacity];
        head = 0;
    }

   
}

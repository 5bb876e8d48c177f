package gim.adapter;

import javax.swing.event.EventListenerList;

/*
 * 
 * This interface is used to define classes that will notify given render listener when appropriate.
 */

public interface RenderNotifier {
    /**
     * RenderListener entries in this list receive the render calls.
     */
    public EventListenerList getRenderEventListenerList();
}

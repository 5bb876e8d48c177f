package gim.adapter;

import java.util.EventListener;

/*
 * This listener interface MUST be used when a class should or will render object from the bag!
 */
public interface RenderListener extends EventListener {
    /**
     * Called by a RenderNotifier when objects from the bag must be drawn.
     */
    void render();
}

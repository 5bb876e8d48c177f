package gim.adapter;

import gim.GimDefaultImpl;
import gim.core.Boundary;

import java.awt.Graphics2D;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenderingThread extends Thread {
    private AtomicBoolean runRendering;
    private MapObjectBag mapObjectBag;
    private RenderingThread threadToWaitFor;

    public RenderingThread(MapObjectBag mapObjectBag, RenderingThread threadToWaitFor) {
        this.mapObjectBag = mapObjectBag;
        this.threadToWaitFor = threadToWaitFor;
        // Starts true so a thread that is never stopped renders to completion.
        runRendering = new AtomicBoolean(true); //start with 'greenline' for rendering...
    }

    @Override
    public void run() {
        // if there is the other rendering thread then stop it first
        if (threadToWaitFor != null && threadToWaitFor.isAlive()) {
            // Blocks until the previous thread has exited, so it is done with the shared images
            // before this one draws.
            threadToWaitFor.stopRendering();
        }

        // and now continue rendering in case of greenline
        if (runRendering.get()) {
            Boundary boundary = mapObjectBag.coordinateSystem.getBoundary();
            double ratio = mapObjectBag.coordinateSystem.ratioXY;
            Graphics2D tempG2D = mapObjectBag.coordinateSystem.getTempG2D(mapObjectBag.renderingHints);
            // The flag is passed in so rendering can be abandoned when stopRendering is called
            // meanwhile.
            mapObjectBag.renderObjects(tempG2D, boundary, ratio, MapObjectBag.RenderMode.Screen, runRendering, null, null, null, Double.NaN, false, false);
            tempG2D.dispose();

            // A render stopped part way is never swapped onto the screen.
            if (runRendering.get()) { // check if rendering isn't stopped yet => if it is stopped, do not swap - unfinished (nothing) image on the screen
                mapObjectBag.coordinateSystem.renewObjectAndBackImages();
                // repaint the screen with finished image
                GimDefaultImpl.getInstance().getDocument().requestRepaint();
            }
        }
    }

    /**
     * Blocks the caller until the thread ends, returning at once if it has not started; it must
     * not be called from this thread itself.
     */
    public void stopRendering() {
        runRendering.set(false);
        try {
            this.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.lanvabex.carcontrol;

// Advances the layout's scroll animation by one step
public class LayoutScrollRunnable
    implements Runnable {

        protected LayoutScrollRunnable(ControlLayout argLayout) {
            layout = argLayout;
        }

        /**
         * scrollStep receives the result of computeScrollOffset, which is evaluated first on every
         * run.
         */
        public void run()
    {
        layout.scrollStep(layout.scroller.computeScrollOffset());
    }

        final ControlLayout layout;
}

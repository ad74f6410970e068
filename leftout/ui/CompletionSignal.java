// Lines moved out of src/main/java/ui/CompletionSignal.java: runOnce, which no app code calls; its
// task (app.dispatch3.SwitchRunnable 19) posts app.authflow.DispatchTask kinds 27 and 28, which
// exist nowhere. Not compiled.

import app.dispatch3.SwitchRunnable;

    public final void runOnce(Runnable first, Runnable second){
        synchronized(this){
            if(this.started){
                return;
            }

            // Set under the lock so only the first call schedules work; later calls do nothing.
            this.started = true;
        }

        this.mainExecutor.execute(new SwitchRunnable(this, first, second, 19));
    }

/*
 * Closes the make-video popup if it is still showing; MakeVideoTask posts this to the dialog's
 * Handler when frame rendering fails.
 */
package app.video;

class DismissDialogRunnable implements Runnable {
    final MakeVideoTask task;
    DismissDialogRunnable(MakeVideoTask t){task = t;}
    @Override
    public void run(){
        if(task.clickListener.dialog.getPopup().isShowing()) task.clickListener.dialog.getPopup().dismiss();
    }
}

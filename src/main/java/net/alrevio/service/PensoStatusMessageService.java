package net.alrevio.service;

import net.alrevio.PensoApp;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

/**
 * This class set the application message at the status bar as an evented message.
 */
public class PensoStatusMessageService {

	String message;
	
	/**
	 * Each instance starts one task on the application TaskService to show the message in the
	 * status bar.
	 */
	public PensoStatusMessageService(String message) {
		// This must be set before the task is created, because the task constructor reads it.
		this.message = message;
		Task t = new PensoMessageTask(PensoApp.getInstance());
		final TaskService ts = PensoApp.getInstance().getContext().getTaskService();
		ts.execute(t);		
	}
	
    class PensoMessageTask extends Task<Object, Void> {

        PensoMessageTask(Application app) {
            super(app);
            setMessage(message); // for static values, call the setter
        }

        @Override protected Object doInBackground() throws Exception {
            return message;
        }
    }	
}

package it.vallelor.agenti.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.vallelor.agenti.abstracts.AbstractActivity;

/**
 * Classe BroadcastReceiver per i Messaggi dal CheckSessionService
 */
public class CheckSessionReceiver extends BroadcastReceiver {

	private AbstractActivity activity;

	/**
	 * 
	 * @param activity activity che gestisce le risposte del servizio
	 */
	public CheckSessionReceiver(AbstractActivity activity) {
		this.activity = activity;
	}

	/**
	 * Il BroadcastReceiver deve implementare tutti i casi possibili in base al tipo di messaggi che
	 * riceve.
	 */
	@Override
	public void onReceive(Context context, Intent i) {

		// The extra may be absent, in which case a null message is passed on unchanged.
		String message = i.getStringExtra("broadcastMessage");

		// Logging happens before the response is handled, on every broadcast received.
		activity.logMessage();
		
		activity.checkServiceResponse(message);
	}
}

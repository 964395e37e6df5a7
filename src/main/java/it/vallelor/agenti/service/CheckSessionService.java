/*
 * Runs a background loop that, every two minutes while a network is active, checks the user's
 * session with the server and reports the outcome to the app through local broadcasts. Each
 * broadcast carries a "broadcastMessage" extra, which the receiver passes to the activity. Users
 * with a role below zero use the guest endpoints. An invalid session or an available app update is
 * broadcast and then ends the loop. Otherwise the loop checks for data updates and, for non-guest
 * users, sends every queued remote call.
 */
package it.vallelor.agenti.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.RequestHandler;
import it.vallelor.agenti.library.ResultMapper;
import it.vallelor.agenti.library.SessionManager;

import org.json.JSONObject;

/**
 * Servizio per la verifica della sessione
 */
public class CheckSessionService extends IntentService {

	public CheckSessionService() {
		super(CheckSessionService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// In caso di eccezione il controllo riprende dal ciclo successivo
		while (true) {
			try {

				// The incoming intent is reused for every broadcast, so its action must match the
				// filter that the activity's receiver listens on.
				intent.setAction(AbstractActivity.INTENT_FILTER_ACTION_KEY); 
						
				// Stop time in milliseconds, 2 minuti
				SystemClock.sleep(120000);
				
				// Entro se vi è connettivtò
				if(hasInternet()) {
					
					// Invio del messaggio al BroadcastReceiver: controllo sessione
					String response = "";

					if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
						response = RequestHandler.checkSessionGuest(SessionManager.getUser(getApplicationContext()).getAccessToken()); 
					}
					else {
						response = RequestHandler.checkSession(SessionManager.getUser(getApplicationContext()).getAccessToken());
					}
					

					// Because && binds tighter than ||, this is true when the response is empty or
					// its result is false. Returning ends onHandleIntent, so no further checks run
					// until the service is started again.
					if (response.length() > 0 && !ResultMapper.getResult(response) || response.length() == 0) {
						// Sessione non valida
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
								intent.putExtra("broadcastMessage", AbstractActivity.INTENT_FILTER_CHECK_SESSION));
						return;
					} else {

						if(response.length() > 0 && ResultMapper.getAppUpdateAvailable(response)) { 
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
									intent.putExtra("broadcastMessage", AbstractActivity.INTENT_FILTER_APP_UPDATE));
							return;
						}
						else {

							String rInfoApp = "";
							
							if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
								rInfoApp = RequestHandler.checkUpdatesGuest(SessionManager.getUser(getApplicationContext()).getAccessToken());
							} 
							else {
								rInfoApp = RequestHandler.checkUpdates(SessionManager.getUser(getApplicationContext()).getAccessToken());
							}
							
							// This is reached only when the session is valid and no app update is
							// flagged.
							JSONObject jInfo = ResultMapper.getResponse(rInfoApp);
							
							if(jInfo.getBoolean("result")) {
								if(jInfo.getInt("needUpdate") > 0) { 
									
									// Current Unix seconds minus the stored next-sync time: with
									// now at 1000 and next sync at 900, diff is 100 and the
									// broadcast is sent; with next sync at 1100, diff is -100 and
									// nothing is sent.
									int diff = (int) (System.currentTimeMillis() / 1000L) - SessionManager.getNextSyncRequestTimestamp(getApplicationContext());
									
									if(diff > 0) {
										LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
												intent.putExtra("broadcastMessage", AbstractActivity.INTENT_FILTER_CHECK_UPDATES));
									}
									
								}
							}
							
							if (SessionManager.getUser(getApplicationContext()).getRole() >= 0) {
								
								RemoteCallAdapter db = new RemoteCallAdapter(getApplicationContext());
									db.open();
								
								for (RemoteCall remoteCall : db.getAllToSend()) {
									
									String result = RequestHandler.dispatch(SessionManager.getUser(getApplicationContext()).getAccessToken(), remoteCall);
									
									// On failure a separate error call with the server's error
									// text is dispatched at once. The original row is neither
									// updated nor deleted, so it stays in the table.
									if (!ResultMapper.getResult(result)) {
										JSONObject json = new JSONObject();
										json.put("error", ResultMapper.getError(result));
										
										RemoteCall remoteCallError = new RemoteCall();
										remoteCallError.setAction(RemoteCall.DISPATCH_ACTION_ERROR);
										remoteCallError.setSent(false);
										remoteCallError.setJson(json.toString());
										
										RequestHandler.dispatch(SessionManager.getUser(getApplicationContext()).getAccessToken(), remoteCallError);
									} else {
										// Order calls that succeed are kept and marked as sent
										// with 1, while other actions that succeed are deleted.
										if (remoteCall.getAction().equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_ORDER)) {
											db.updateSentValue(remoteCall.getId(), 1);
										} else {
											db.deleteRow(remoteCall.getId());
										}
									}
									
								}
								
							}
							
						}
						

					}
					
				}
				
			} catch (Exception ex) {
				// Any exception, including a missing JSON key, is only printed, and the loop
				// carries on with the next two-minute wait.
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Controllo attivazione connettività 
	 * @return boolean
	 */
	public boolean hasInternet() {
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Returns true only when an active network exists and is connected or connecting.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			result = true;

		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}

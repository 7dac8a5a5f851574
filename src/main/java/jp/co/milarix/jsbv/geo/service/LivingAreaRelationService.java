/*
 * For intents whose geo mode extra is "2" and while positioning is enabled, assigns living areas
 * to unassigned GPS tags, or checks whether the living area is fixed once no unassigned tags
 * remain.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.travel.LivingAreaUpdater;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

public class LivingAreaRelationService extends NotifyingIntentService {
	
	private static final String serviceName = "LivingAreaRelationService";
	
	public LivingAreaRelationService() {
		super(serviceName);
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null) return;
		
		// Intents without the mode extra, or with any other mode, end the run.
		Bundle extras = intent.getExtras();
		String mode = extras.getString("jp.co.milarix.jsbv.EXTRA_GEO_MODE");
		if (mode == null) return;
		if (!mode.equals("2")) return;
		if (PreferenceAccessor.getBoolean(getContentResolver(), "positioningEnabled") == false) {
			return;
		}
			
		LivingAreaUpdater updater = new LivingAreaUpdater(getApplicationContext());
		// Each run does just one of the two steps; the fixed check runs only after every tag has
		// been assigned.
		if (!updater.hasUnassignedGpsTags()) {
			updater.checkLivingAreaFixed();
		} else {
			updater.updateGpsTagAreas();
		}
	}
}

/*
 * Checks that BHAppUtility.playSound starts one media player for each known sound type, each
 * playing its own raw sound, and ignores an unknown type. A create listener collects each player's
 * shadow in the order the players are made.
 */
package com.bh.android.CirculationRecord;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BHAppUtilityTest {

	@Test
	public void playSoundPlaysTheSoundOfItsType() {
		Context context = RuntimeEnvironment.getApplication();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every source reports a 100 ms length and no preparation delay, so idling 100 ms later
		// plays each player to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		BHAppUtility.playSound(context, BHAppUtility.SOUND_PRESS_BUTTON);
		BHAppUtility.playSound(context, BHAppUtility.SOUND_VIEW_MORE_APPS);
		// Type 0 is not a sound type, so only two players are created.
		BHAppUtility.playSound(context, 0);

		assertEquals(2, players.size());
		assertEquals(R.raw.info, players.get(0).getSourceResId());
		assertEquals(R.raw.ohya, players.get(1).getSourceResId());
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// A player that has played to its end is released.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}

/*
 * Registers the mod's network payloads when the mod initializes, then logs that loading finished;
 * MOD_ID also names the shared logger.
 */
package fr.jalronor.blockedit;

import fr.jalronor.blockedit.network.Payloads;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockEdit implements ModInitializer {

	public static final String MOD_ID = "blockedit";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		Payloads.register();

		LOGGER.info("BlockEdit chargé");
	}
}

/*
 * Entry point that, on initialisation, hooks VelroMexCommand.register into Fabric's command
 * registration event and logs start-up messages.
 */
package com.velromex.velromex;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelroMex implements ModInitializer {

	public static final String MOD_ID = "velromex";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("VelroMex initializing...");

		// Registration happens inside the callback, so the /claude tree is added to each
		// dispatcher the event supplies.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			VelroMexCommand.register(dispatcher);
		});

		LOGGER.info("VelroMex ready! Use /claude <message> to chat with Claude.");
	}
}

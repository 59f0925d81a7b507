package com.music.ammyvirksongs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the ad networks: a network that adNetworkStates does not name is enabled.
 */
final class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfig();

    final Map<String, Boolean> adNetworkStates = new ConcurrentHashMap<>();

    static RemoteConfig getInstance() {
        return instance;
    }
}

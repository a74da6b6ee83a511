package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret runtime's INativePlayer: only the bridge callback that Java implements.
 */
public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}

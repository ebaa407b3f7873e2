/*
 * Drives the reader as its host would. It takes the shared singleton, initializes it with the
 * Robolectric application context, then prints one line per value the host's scripts read, with no
 * assertions.
 */
package com.obtefen.unitybuildoptionsreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Unity, the host that loads this plug-in: it hands over the context that Unity's
 * player would, then prints what Unity's scripts read. Robolectric plays the Android host.
 * Run it with the command in README.md; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        UnityBuildOptionsReader reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
        System.out.println("isBuildMadeForHuawei=" + reader.isBuildMadeForHuawei());
        System.out.println("GetAssetBundlesNamesListJSON=" + reader.GetAssetBundlesNamesListJSON());
        System.out.println("getEncryptedPublicKey=" + reader.getEncryptedPublicKey());
        // Yields null rather than throwing when decoding fails, so the run still finishes and
        // prints null here.
        System.out.println("getDecryptedPublicKey=" + reader.getDecryptedPublicKey());
    }
}

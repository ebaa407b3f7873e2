/*
 * Uses Robolectric to check the singleton reader once the test application context has been passed
 * to init in a @Before step. It checks that the reader exposes the boolean flag, the bundle-name
 * JSON and the encrypted key from the shipped asset, returns null when decoding throws, and
 * ignores a repeated init. The singleton is shared by every test, so each assertion rests on what
 * the first init loaded.
 */
package com.obtefen.unitybuildoptionsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the plug-in against the shipped src/main/assets/buildUsedOptions.xml. The singleton lives for
 * the whole test JVM: whichever test runs first reads the file, and later init calls are ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBuildOptionsReaderTest {
    private UnityBuildOptionsReader reader;

    @Before
    public void initFromShippedAsset() {
        reader = UnityBuildOptionsReader.getInstance();
        reader.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initReadsTheShippedOptions() {
        assertTrue(reader.isBuildMadeForHuawei());
        assertEquals("[\"core\",\"levels\",\"audio\"]", reader.GetAssetBundlesNamesListJSON());
        assertEquals("U3RhbmQtaW4gY2lwaGVydGV4dCwgbm90IGEga2V5", reader.getEncryptedPublicKey());
    }

    @Test
    public void decryptedKeyIsNullWhenTheDecoderFails() {
        assertNull(reader.getDecryptedPublicKey());
        assertTrue(logged("Throwable! Msg="));
    }

    @Test
    public void secondInitIsIgnored() {
        // After the first test, the @Before init is itself a repeat and may already have logged
        // the message. Clearing the logs makes the assertion depend on the call below.
        ShadowLog.reset();
        reader.init(RuntimeEnvironment.getApplication());
        assertTrue(logged("Already has been inited!"));
        assertTrue(reader.isBuildMadeForHuawei());
    }

    private boolean logged(String text) {
        // Matches a substring of any message under the reader's tag, so text around the phrase
        // still passes.
        return ShadowLog.getLogsForTag(reader.LOG_TAG).stream().anyMatch(item -> item.msg.contains(text));
    }
}

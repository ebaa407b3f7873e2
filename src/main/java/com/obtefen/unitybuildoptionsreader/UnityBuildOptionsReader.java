/*
 * Loads three build options from the buildUsedOptions.xml asset once and serves them through
 * getters. getInstance lazily creates one shared instance. init parses the asset with XPath and
 * hands the raw strings to readBuildOptionsFromResources, which keeps only the non-empty ones in a
 * map. read then copies that map into typed fields, so the getters return false or null until init
 * has run. getDecryptedPublicKey passes the stored key string to Security.decrypt on every call
 * and returns null when anything fails.
 */
package com.obtefen.unitybuildoptionsreader;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads build options from buildUsedOptions.xml and keeps them in memory until they are requested.
 */
public final class UnityBuildOptionsReader {
    //==============================================================================================
    // STATICS
    public static UnityBuildOptionsReader getInstance() {
        // The check and the assignment are not synchronized, so two threads calling here together
        // before the first creation could each build a separate instance.
        if(_instance == null) {
            _instance = new UnityBuildOptionsReader();
        }
        //--------------------------------------------------------------------------------------
        return _instance;
    }
    //----------------------------------------------------------------------------------------------
    private static final String IS_BUILD_MADE_FOR_HUAWEI_KEY = "isBuildMadeForHuawei";
    /**
     * These constants key the _readOptions map, while init matches the XML name attributes with
     * separate literals of the same text, so a rename must change both places.
     */
    private static final String BASE64_PUBLIC_KEY_KEY = "base64PublicKey";
    private static final String ASSET_BUNDLES_NAMES_LIST_JSON_KEY = "assetBundlesNamesListJSON";

    //==============================================================================================
    // PRIVATES
    //----------------------------------------------------------------------------------------------
    public final String LOG_TAG = "EdkonNativePlugin";
    /**
     * Set only at the end of init, even when reading the asset failed, so a failed read still
     * blocks every later init call.
     */
    private boolean _isInited;
    private boolean _isBuildMadeForHuawei;
    private String _base64EncryptedPublicKey;
    private String _assetBundlesNamesListJSON;
    /**
     * Holds only options whose value was non-null and non-empty; init replaces it wholesale with
     * the map built from the parsed XML.
     */
    private HashMap<String, String> _readOptions;
    //--------------------------------------------------------------------------------------
    private static UnityBuildOptionsReader _instance;

    //==============================================================================================
    // PRIVATE
    //----------------------------------------------------------------------------------------------
    private UnityBuildOptionsReader() {
        // Until init runs, the map is empty and the typed fields keep their defaults of false and
        // null.
        _readOptions= new HashMap<String, String>();

        _isInited = false;
    }

    /**
     * Reads the options from buildUsedOptions.xml once and stores them in class memory.
     * Later calls are ignored.
     */
    public void init(Context context) {
        // A repeated call only logs, so a different Context passed later is ignored and the asset
        // is never re-read.
        if(_isInited) {
            Log.e(LOG_TAG, "[UnityBuildOptionsReader.init] Already has been inited!");
            return;
        }
        //------------------------------------------------------------------------------------------
        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] context=%s, context.getPackageName()=%s", context, context.getPackageName()));

        //----------------------------------------------------------------------------------------------
        //Read XML and fill option values
        String base64PublicKey = null;
        // Each value stays null when its name is absent or parsing fails before reaching it, and a
        // null value is later left out of the map.
        String isBuildMadeForHuawei = null;
        String assetBundlesNamesListJSON = null;
        // try-with-resources closes the asset stream even when XPath evaluation throws.
        try (InputStream inputStream = context.getAssets().open("buildUsedOptions.xml")) {
            InputSource inputSource = new InputSource(inputStream);

            XPath xpath = XPathFactory.newInstance().newXPath();
            String expression = "/resources/string";

            // Selects only string elements that are direct children of the root resources element;
            // string elements nested deeper are not matched.
            NodeList string = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);
            Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] string.getLength()=%s", string.getLength()));

            // A name that appears more than once is assigned again on each match, so the last
            // element in document order wins.
            for(int i = 0; i< string.getLength(); i++) {
                Element str = (Element) string.item(i);
                Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] i=%s, str.getTextContent()=%s", i, str.getTextContent()));

                //----------------------------------------------------------------------------------------------
                //So here we're looking for nodes like:
                //<string name=\"base64PublicKey\">...</string>
                //<string name=\"isBuildMadeForHuawei\">1</string>
                //<string name=\"assetBundlesNamesListJSON\">...</string>
                //----------------------------------------------------------------------------------------------
                if(str.hasAttribute("name")) {
                    // Elements without a name attribute, or with a name other than the three
                    // below, are skipped without a log line.
                    String aNameAttr = str.getAttribute("name");

                    if(aNameAttr.equals("base64PublicKey")) {
                        base64PublicKey = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath base64Public=%s", base64PublicKey));
                    } else if (aNameAttr.equals("isBuildMadeForHuawei")) {
                        isBuildMadeForHuawei = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath isBuildMadeForHuawei=%s", isBuildMadeForHuawei));
                    } else if (aNameAttr.equals("assetBundlesNamesListJSON")) {
                        assetBundlesNamesListJSON = str.getTextContent();
                        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.init] xpath assetBundlesNamesListJSON=%s", assetBundlesNamesListJSON));
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing asset or malformed XML, is logged and swallowed.
            // Values captured before the failure are kept, and init carries on with them.
            Log.e(LOG_TAG, String.format("[UnityBuildOptionsReader.init] Exception while reading buildUsedOptions.xml! ExceptionMsg=%s", e.getMessage()));
            e.printStackTrace();
        }
        //----------------------------------------------------------------------------------------------
        _readOptions = readBuildOptionsFromResources(base64PublicKey, isBuildMadeForHuawei, assetBundlesNamesListJSON);

        // Must run after _readOptions is assigned, because it derives every typed field from that
        // map.
        read();

        _isInited = true;
    }

    /**
     * Builds a new map from the three arguments, dropping null and empty ones. For example,
     * ("abc", "", null) yields a map holding only the base64PublicKey entry.
     */
    private HashMap<String, String> readBuildOptionsFromResources(String base64PublicKey_, String isBuildMadeForHuawei_, String assetBundlesNamesListJSON_) {
        HashMap<String, String> aReadOptions_ = new HashMap<String, String>();
        //----------------------------------------------------------------------------------------------
        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] base64Public=%s", base64PublicKey_));
        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] isBuildMadeForHuawei=%s", isBuildMadeForHuawei_));
        Log.i(LOG_TAG, String.format("[UnityBuildOptionsReader.readBuildOptionsFromResources] assetBundlesNamesListJSON=%s", assetBundlesNamesListJSON_));

        //Only non-empty values are stored
        if(base64PublicKey_ != null && !base64PublicKey_.isEmpty()) {
            aReadOptions_.put(BASE64_PUBLIC_KEY_KEY, base64PublicKey_);
        }

        if(isBuildMadeForHuawei_ != null && !isBuildMadeForHuawei_.isEmpty()) {
            aReadOptions_.put(IS_BUILD_MADE_FOR_HUAWEI_KEY, isBuildMadeForHuawei_);
        }

        if(assetBundlesNamesListJSON_ != null && !assetBundlesNamesListJSON_.isEmpty()) {
            aReadOptions_.put(ASSET_BUNDLES_NAMES_LIST_JSON_KEY, assetBundlesNamesListJSON_);
        }
        return aReadOptions_;
    }

    private void read() {
        // Only the exact text "1" gives true. Values such as "true", " 1" or "0", or a missing
        // entry, all give false.
        if(_readOptions.containsKey(IS_BUILD_MADE_FOR_HUAWEI_KEY)) {
            String strVal_ = _readOptions.get(IS_BUILD_MADE_FOR_HUAWEI_KEY);
            if(strVal_!= null) {
                _isBuildMadeForHuawei = strVal_.equals("1");
            } else {
                _isBuildMadeForHuawei = false;
            }
        } else {
            _isBuildMadeForHuawei = false;
        }

        // A missing entry leaves the field null, which getDecryptedPublicKey reports as an error.
        if(_readOptions.containsKey(BASE64_PUBLIC_KEY_KEY)) {
            _base64EncryptedPublicKey = _readOptions.get(BASE64_PUBLIC_KEY_KEY);
        } else {
            _base64EncryptedPublicKey = null;
        }

        if(_readOptions.containsKey(ASSET_BUNDLES_NAMES_LIST_JSON_KEY)) {
            _assetBundlesNamesListJSON = _readOptions.get(ASSET_BUNDLES_NAMES_LIST_JSON_KEY);
        } else {
            _assetBundlesNamesListJSON = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    public boolean isBuildMadeForHuawei() {
        // Returns false before init, or when the XML lacked a value equal to "1".
        return _isBuildMadeForHuawei;
    }

    //----------------------------------------------------------------------------------------------
    public String GetAssetBundlesNamesListJSON() {
        // Returns the stored text unparsed, or null before init or when the option was missing or
        // empty.
        return _assetBundlesNamesListJSON;
    }

    //----------------------------------------------------------------------------------------------
    public String getEncryptedPublicKey() {
        // Returns the raw stored string, or null when init has not run or the option was absent.
        return _base64EncryptedPublicKey;
    }

    //----------------------------------------------------------------------------------------------
    public String getDecryptedPublicKey() {
        // This check stops decrypt from being called when init has not run or the key option was
        // missing.
        if(_base64EncryptedPublicKey == null || _base64EncryptedPublicKey.isEmpty()) {
            Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey] base64EncryptedPublicKey is null or empty!");
            return null;
        } else {
            //------------------------------------------------------------------------------------------
            String decryptedPublicKey = null;
            try {
                // A new Security object is created and decryption runs again on every call; the
                // result is not cached.
                decryptedPublicKey = new Security().decrypt(_base64EncryptedPublicKey);
            } catch (Throwable e) {
                // Catching Throwable turns every failure, Errors included, into a logged null
                // return instead of letting it reach the caller.
                Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey catch] Throwable! Msg=" + e.getMessage());
                e.printStackTrace();
            }
            return decryptedPublicKey;
        }
    }
}

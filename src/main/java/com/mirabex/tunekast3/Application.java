/*
 * Boots the app process: it publishes a static instance, configures logging and the tester
 * service, starts a timer that re-checks logging every two minutes, registers broadcast receivers,
 * eagerly builds injector-managed objects, copies stored data from temp to file storage, and
 * installs a crash handler that chains to the default handler that existed before it. It then
 * reads feature flags from Config. For each enabled integration it registers a named module in
 * ApplicationModuleFactory and initializes it, removing the module again if anything throws.
 * Shared state is the static instance, the timer and the two uncaught-exception handler fields,
 * which CreateHandlerForUncaughtedExceptions must fill before the handler is installed or
 * re-ordered.
 */
package com.mirabex.tunekast3;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.auto.AndroidAutoConnectedReceiver;
import com.mirabex.tunekast3.auto.AutoHelper;
import com.mirabex.tunekast3.auto.MediaMenuItem;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.FileUploader;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.AfterNotificationReceiver;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.lang.reflect.Constructor;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Also serves as the ContextGetter handed to LogFactory, so logging code gets its Context through
 * getContext below.
 */
public class Application extends MultiDexApplication implements ContextGetter {
    /**
     * Read at startup to decide whether a LogCollector is created and whether SHARED_IS_DEBUG is
     * stored as true, and read again inside the crash handler to decide whether the collected log
     * is saved.
     */
    public static boolean DEBUG_LOG = true;
    /**
     * Passed to LogCollector.saveLog when a crash is handled while DEBUG_LOG is on.
     */
    static public boolean WRITE_HPROF = false;

    /**
     * Repeat interval of the periodic timer: 2 * 60 * 1000 = 120000 ms. Timer.schedule with a
     * period uses fixed-delay timing, so each run is timed from the actual start of the previous
     * one.
     */
    public static final long PERIODIC_ACTION_TIMEOUT = 2 * 60 * 1000L;
    /**
     * Initial delay before the first periodic run: 10 * 1000 = 10000 ms after onCreate.
     */
    public static final long FIRST_START_PERIODIC_ACTIONS_TIMEOUT = 10 * 1000L;

    /**
     * Handed to MediaPlayerService in the static initializer, so it is in place when this class is
     * loaded, before onCreate runs.
     */
    public static final String packageName = "com.mirabex.WLXCFM";

    /**
     * Owns the background thread named AppPeriodicActions; it is recreated in onCreate and
     * cancelled and cleared in onTerminate.
     */
    private Timer periodicActionsTimer;

    /**
     * Returns the object assigned at the start of onCreate; any caller reached before onCreate
     * gets null.
     */
    public static Application getInstance()
    {
        return instance;
    }
    /**
     * Assigned first thing in onCreate, so code reached from later startup steps can already use
     * getInstance.
     */
    public static Application instance;

    /**
     * Assigned only when DEBUG_LOG is true at startup; the crash handler uses it only under the
     * same flag.
     */
    private LogCollector logCollector;
    /**
     * The handler built by CreateHandlerForUncaughtedExceptions and installed as the process
     * default.
     */
    private Thread.UncaughtExceptionHandler ourHandler;
    /**
     * The default handler that was in place before ours. The crash handler forwards to it after
     * logging, and setOurUncaughtedExceptionsHandlerBeforeCurrent replaces it when another handler
     * has been installed on top of ours.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Kept as a field because the same object must be passed to unregisterReceiver in onTerminate.
     */
    private AndroidAutoConnectedReceiver androidAutoConnectedReceiver =
            new AndroidAutoConnectedReceiver();


    static {
        MediaPlayerService.initializeStaticValues(packageName);
    }

    /**
     * Order matters here. Logging is configured before the first log call, and injector objects
     * are built before the storage migration. logCollector is assigned before the crash handler
     * that may use it is installed, and Config is read before any module is initialized. Each
     * optional module has its own try block, so one failing integration does not stop the others
     * or the rest of startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // LogFactory obtains its Context through this object's getContext, so it has to be
        // registered before configure runs.
        LogFactory.setContextGetter(this);

        LogFactory.configure();

        LogFactory.get().i(Application.class, "----------------------------");
        LogFactory.get().i(Application.class, "\t\t\tStart application");
        LogFactory.get().i(Application.class, "----------------------------");

        // The tester service accessor gets the context before start. periodicActions later calls
        // checkAndStartService on it, and onTerminate stops it.
        TesterServiceAccessor.get().setAppContext(this);
        TesterServiceAccessor.get().start();

        // Cancels a timer left by an earlier onCreate on this object, so a repeated call does not
        // leave two timers running periodicActions side by side.
        if (periodicActionsTimer != null) {
            periodicActionsTimer.cancel();
        }

        // First run after FIRST_START_PERIODIC_ACTIONS_TIMEOUT (10 s), then every
        // PERIODIC_ACTION_TIMEOUT (2 min), always on the timer's own thread rather than the main
        // thread.
        periodicActionsTimer = new Timer("AppPeriodicActions");
        periodicActionsTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        periodicActions();
                    }
                },
                FIRST_START_PERIODIC_ACTIONS_TIMEOUT,
                PERIODIC_ACTION_TIMEOUT);

        // Listens for the car media status broadcast; onTerminate unregisters it through the
        // retained field.
        registerReceiver(
                androidAutoConnectedReceiver,
                new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // These static MediaPlayerService values are set during application startup, ahead of
        // activities and services created afterwards, so notifications built later use this icon
        // and title.
        MediaPlayerService.ICON_FOR_NOTIFICATION_RES = R.drawable.icon_notifications;
        MediaPlayerService.DEFAULT_NOTIFICATION_TITLE = getString(R.string.notification_message);
        registerReceiver(new AfterNotificationReceiver(), new IntentFilter(MediaPlayerService.AFTER_NOTIFICATION_ACTION));

        CustomToast.carModeInformationProvider = AutoHelper.getCarModeInformationProvider();

        // Builds the injector-managed objects before the storage migration, which itself fetches
        // StorageDAO from the same base injector.
        preloadSingletonObjects();
        upgradeStorageFromPreviousVersion();

        // commit writes synchronously, so SHARED_IS_DEBUG is stored before startup continues; it
        // mirrors DEBUG_LOG for readers of the default shared preferences.
        if (DEBUG_LOG) {
            logCollector = RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
            preferences.edit().putBoolean("SHARED_IS_DEBUG", true).commit();
        } else {
            preferences.edit().putBoolean("SHARED_IS_DEBUG", false).commit();
        }

        // Creating the handler first fills ourHandler and records the existing default as
        // previousHandler before ours replaces it. In the reverse order,
        // setDefaultUncaughtExceptionHandler would receive a null ourHandler on the first start.
        CreateHandlerForUncaughtedExceptions();
        Thread.setDefaultUncaughtExceptionHandler(ourHandler);

        // Config supplies every value read below. Each feature flag goes through Boolean.valueOf,
        // so only the text true, in any letter case, enables a feature; empty, missing or any
        // other text leaves it false.
        Config config = RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        ApplicationModuleFactory applicationModuleFactory = RoboGuice.getBaseApplicationInjector(this)
                .getInstance(ApplicationModuleFactory.class);
        YoutubeChannelActivity.storeYoutubeDeveloperKey(this, config.getProperty("youtubeDeveloperKey"));

        RoboGuice.getInjector(this).getInstance(UiManager.class).setTvMode(config.isEnabled("tvMode"));

        YoutubeChannelActivity.storeYoutubeTestChannel(this, config.getProperty("youtubeTestChannel"));

        // ComScore:
        String strSupportComScore = config.getProperty("supportComScore");

        // The ComScore values are read whenever the flag is non-empty, even when it parses to
        // false, but they are used only when supportComScore is true.
        boolean supportComScore = false;

        String comScoreAppName = "";
        String comScorePublisherSecret = "";
        String comScoreCustomerC2 = "";

        if(StringUtils.isNotEmpty(strSupportComScore)){
            supportComScore = Boolean.valueOf(strSupportComScore);

            comScoreCustomerC2 = config.getProperty("comScoreCustomerC2");
            comScorePublisherSecret = config.getProperty("comScorePublisherSecret");
            comScoreAppName = config.getProperty("comScoreAppName");

        } else {
            supportComScore = false;
        }

        // Omniture{
        String strSupportOmniture = config.getProperty("supportOmniture");
        boolean supportOmniture = false;
        String omnitureRsid = "";
        String omnitureServer = "";

        if(StringUtils.isNotEmpty(strSupportOmniture)){
            supportOmniture = Boolean.valueOf(strSupportOmniture);

            // Unlike ComScore above, the Omniture identifiers are read only when the flag parses
            // to true.
            if(supportOmniture == true) {

                omnitureRsid = config.getProperty("omnitureRsid");
                omnitureServer = config.getProperty("omnitureServer");
            }

        } else {
            supportOmniture = false;
        }

        // Nielsen{
        String strSupportNielsen = config.getProperty("supportNielsen");

        boolean supportNielsen = false;
        String nielsenAppId = "";
        String nielsenStationType = "";
        // Stays false unless Nielsen is enabled and nielsenDebug is non-empty: nielsenDebug=TRUE
        // gives true, while nielsenDebug=1 gives false under Boolean.valueOf.
        Boolean nielsenDebug = false;

        if(StringUtils.isNotEmpty(strSupportNielsen)) {
            supportNielsen = Boolean.valueOf(strSupportNielsen);

            if(supportNielsen == true) {
                nielsenAppId = config.getProperty("nielsenAppId");
                nielsenStationType = config.getProperty("nielsenStationType");
                String debug = config.getProperty("nielsenDebug");
                if(!TextUtils.isEmpty(debug)) {
                    nielsenDebug = Boolean.valueOf(debug);
                }
            }

        } else {
            supportNielsen = false;
        }

        // HockeyApp{
        String strSupportHockeyApp = config.getProperty("supportHockeyApp");
        boolean supportHockeyApp = false;
        String hockeyAppId = "";

        if(StringUtils.isNotEmpty(strSupportHockeyApp)){

            supportHockeyApp = Boolean.valueOf(strSupportHockeyApp);

            if(supportHockeyApp){

                hockeyAppId = config.getProperty("hockeyAppId");
            }
        } else {

            supportHockeyApp = false;
        }


        // Ad Id Provider{
        String strAdIdProvider = config.getProperty("supportAdIdProvider");
        // Only the flag is read here; the store property is fetched later, inside the module's own
        // try block.
        boolean adIdProviderSupport = false;
        if(StringUtils.isNotEmpty(strAdIdProvider)){
            adIdProviderSupport = Boolean.valueOf(strAdIdProvider);

        } else {
            adIdProviderSupport = false;
        }

        // Freckle{
        String strFrecleSupport = config.getProperty("supportFreckle");

        boolean frecleSupport = false;

        // Freckle and GroundTruth need no else branch, because the false initial value already
        // covers an empty flag.
        if (StringUtils.isNotEmpty(strFrecleSupport)) {

            frecleSupport = Boolean.valueOf(strFrecleSupport);
        }

        // GroundTruth{
        String strGTSupport = config.getProperty("supportGroundTruth");

        boolean supportGroundTruth = false;

        if (StringUtils.isNotEmpty(strGTSupport)) {

            supportGroundTruth = Boolean.valueOf(strGTSupport);
        }

        // OneSignal
        String supportOneSignalStr = config.getProperty("supportOneSignal");
        boolean supportOneSignal = false;


        if (!TextUtils.isEmpty(supportOneSignalStr)){
            supportOneSignal = Boolean.valueOf(supportOneSignalStr);
        }

        // tester

        String strSupportTester = config.getProperty("supportTesting");
        // testerClass is read whatever the flag says, but it is only used once the Testing module
        // has initialized.
        String testerClass = config.getProperty("testerClass");
        boolean supportTester = false;
        String testingParams = null;

        if(StringUtils.isNotEmpty(strSupportTester)){
            supportTester = Boolean.valueOf(strSupportTester);
            if(supportTester == true) {
                // The fake location goes to TestingHelper as soon as testing is enabled. That
                // happens before the Testing module is created below and does not depend on
                // whether the module initializes.
                testingParams = config.getProperty("testingProperties");
                String fakeLatitude = config.getProperty("fakeLatitude");
                String fakeLongitude = config.getProperty("fakeLongitude");
                TestingHelper.setFakeLocation(fakeLatitude, fakeLongitude);
            }

        } else {
            supportTester = false;
        }

        // Flurry

        String strSupportFlurry = config.getProperty("supportFlurry");
        String apiKey = "";
        // by default all modules disabled
        boolean supportFlurry = false;
        if(!TextUtils.isEmpty(strSupportFlurry)) {
            supportFlurry = Boolean.valueOf(strSupportFlurry);
            if (supportFlurry) {
                apiKey = config.getProperty("flurryApiKey");
            }
        }

        //amazon

        String strSupportAmazonS3 = config.getProperty("supportAmazonS3");
        boolean supportAmazonS3 = false;
        // Defaults to "Mirabex" when unset. The comparison below ignores case.
        String uploaderName = config.getProperty("uploader", "Mirabex").toLowerCase();

        if(!TextUtils.isEmpty(strSupportAmazonS3)) {
            supportAmazonS3 = Boolean.valueOf(strSupportAmazonS3);
        }

          /**
         * initialize gigya sdk
         */
        String gigyaApiKey = "";
        String gigyaScreenSetLogin = "";
        String gigyaScreenSetUpdateProfile = "";
        String gigyaRegSource = "";
        String gigyaSiteID = "";
        boolean  supportGigya = false;
        boolean gigyaCloseAppWhenBackPressed = false;
        String strSupportGigya = config.getProperty("supportGigya");
        if (!TextUtils.isEmpty(strSupportGigya)) {
            supportGigya = Boolean.valueOf(strSupportGigya);
            if (supportGigya) {
                gigyaApiKey = config.getProperty("gigyaApiKey");
                gigyaScreenSetLogin = config.getProperty("gigyaScreenSetLogin");
                gigyaScreenSetUpdateProfile = config.getProperty("gigyaScreenSetUpdateProfile");
                gigyaRegSource = config.getProperty("gigyaRegSource");
                gigyaSiteID = config.getProperty("gigyaSiteID");
                try {

                    // An empty value means true. Any non-empty value goes through
                    // Boolean.parseBoolean, so no, 0 or a misspelling give false.
                    String tmpCloseAppWhenBackPressed = config.getProperty("gigyaCloseAppWhenBackPressed");
                    if (!StringUtils.isEmpty(tmpCloseAppWhenBackPressed)) {
                        gigyaCloseAppWhenBackPressed = Boolean.parseBoolean(tmpCloseAppWhenBackPressed);
                    } else {
                        LogFactory.get().w(Application.class,
                                "Value is not set: closeAppWhenBackPressed - use default value = true ");
                        gigyaCloseAppWhenBackPressed = true;
                    }
                } catch (Exception ex) {
                    LogFactory.get().e(Application.class,
                            "Fail to parse closeAppWhenBackPressed - use default value = true", ex);
                    gigyaCloseAppWhenBackPressed = true;
                }
            }
        }
            /**
         * initialize Google analytics
         */

        String gaProperty = config.getProperty("GoogleAnalyticsId");
        // The unsuffixed GoogleAnalyticsId is added exactly as read, without trimming.
        if (!TextUtils.isEmpty(gaProperty)) {
            GoogleAnalytics.GA_TRACKING_IDS.add(gaProperty);
        }
        // Tries GoogleAnalyticsId0 through GoogleAnalyticsId9 in order and adds each non-empty one
        // trimmed. Gaps are allowed: setting only GoogleAnalyticsId0 and GoogleAnalyticsId5 adds
        // two ids, and a value with surrounding spaces is stored without them.
        for (int i = 0; i < 10; i++) {
            gaProperty = config.getProperty("GoogleAnalyticsId" + i);
            if (!TextUtils.isEmpty(gaProperty)) {
                GoogleAnalytics.GA_TRACKING_IDS.add(gaProperty.trim());
            }
        }

        String gaSendImmediatelyStr = config.getProperty("sendGAHitsImmediately");
        String gaUpdatePeriodStr = config.getProperty("GAUpdatePeriod");

        // Left null when the property is empty, so GoogleAnalytics.initialize receives null
        // instead of a default for an unset value.
        Boolean gaSendImmediately = null;
        if (!TextUtils.isEmpty(gaSendImmediatelyStr)) {
            try {
                gaSendImmediately = Boolean.parseBoolean(gaSendImmediatelyStr);
            } catch (Exception e) {
                gaSendImmediately = null;
            }
        }
        // A non-numeric period such as 5m makes parseInt throw, which leaves gaUpdatePeriod null
        // exactly as if it were unset; 300 parses to 300.
        Integer gaUpdatePeriod = null;
        if (!TextUtils.isEmpty(gaUpdatePeriodStr)) {
            try {
                gaUpdatePeriod = Integer.parseInt(gaUpdatePeriodStr);
            } catch (Exception e) {
                gaUpdatePeriod = null;
            }
        }
        // Catches Throwable, so even an Error from Analytics setup is logged and startup goes on
        // to the modules below.
        try {
            log(Application.class, "initialize Google analytics");
            GoogleAnalytics.initialize(this, gaSendImmediately, gaUpdatePeriod);
        } catch (Throwable throwable) {
            log(Application.class, "Can`t initialize Google analytics, reson:" + throwable);
        }


        // Every module block follows the same sequence. It registers the name, fetches the module
        // by that name and initializes it with its config values. On any Throwable it logs and
        // removes the name, so a module whose setup failed does not stay registered in
        // ApplicationModuleFactory.
        if(supportFlurry){

            try {
                log(Application.class, "initialize module: Flurry");
                applicationModuleFactory.addModule("Flurry");
                applicationModuleFactory.getModule("Flurry").initialize(getApplicationContext(), apiKey);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Flurry reson:" + e);
                applicationModuleFactory.removeModule("Flurry");
            }
        }else{
            // by default all modules disabled
            log(Application.class, "module not used: Flurry");
        }

        if(supportComScore){
            try {
                log(Application.class, "initialize module: ComScore");
                applicationModuleFactory.addModule("ComScore");
                applicationModuleFactory.getModule("ComScore").initialize(
                                getApplicationContext(),
                                comScoreCustomerC2,
                                comScorePublisherSecret,
                                comScoreAppName);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: ComScore reson:" + e);
                applicationModuleFactory.removeModule("ComScore");
            }
        }else{
            // by default all modules disabled
            log(Application.class, "module not used: ComScore");
        }

        if(supportOmniture){

            try {
                log(Application.class, "initialize module: Omniture");
                applicationModuleFactory.addModule("Omniture");
                applicationModuleFactory.getModule("Omniture").initialize(
                                getApplicationContext(),
                                omnitureRsid,
                                omnitureServer);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Omniture reson:" + e);
                applicationModuleFactory.removeModule("Omniture");
            }
        } else {

            log(Application.class, "module not used: Omniture");
        }

        if(supportNielsen){
            try {
                log(Application.class, "initialize module: Nielsen");
                applicationModuleFactory.addModule("Nielsen");
                // Nielsen's initialize receives no Context, unlike most modules here; the three
                // values come straight from the parsing above.
                applicationModuleFactory.getModule("Nielsen").initialize(
                        nielsenAppId,
                        nielsenStationType,
                        nielsenDebug);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Nielsen reson:" + e);
                applicationModuleFactory.removeModule("Nielsen");
            }
        } else {
            // by default all modules disabled
            log(Application.class, "module not used: Nielsen");
        }

        if(supportHockeyApp){

            try {
                log(Application.class, "initialize module: HockeyApp");
                applicationModuleFactory.addModule("HockeyApp");
                applicationModuleFactory.getModule("HockeyApp").initialize(
                        hockeyAppId,
                        this);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: HockeyApp reson:" + e);
                applicationModuleFactory.removeModule("HockeyApp");
            }
        } else {

            log(Application.class, "module not used: HockeyApp");
        }

        if(adIdProviderSupport){

            try {
                // store is read only when the module is enabled, and it is passed as the only
                // initialize argument.
                String store = config.getProperty("store");
                log(Application.class, "initialize module: AdIdProvider");
                applicationModuleFactory.addModule("AdIdProvider");
                applicationModuleFactory.getModule("AdIdProvider").initialize(store);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: AdIdProvider reson:" + e);
                applicationModuleFactory.removeModule("AdIdProvider");
            }
        } else {

            log(Application.class, "module not used: AdIdProvider");
        }

        if(frecleSupport){

            try {
                // The Freckle key, like the GroundTruth key and password below, is read inside the
                // try block and only when that module is enabled.
                String freckleKey = config.getProperty("freckleKey");
                log(Application.class, "initialize module: Freckle");
                applicationModuleFactory.addModule("Freckle");
                applicationModuleFactory.getModule("Freckle").initialize(this.getContext(), freckleKey);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Freckle reson:" + e);
                applicationModuleFactory.removeModule("Freckle");
            }
        } else {

            log(Application.class, "module not used: Freckle");
        }

        if(supportGroundTruth){

            try {
                String groundTruthKey = config.getProperty("groundtruthKey");
                String groundTruthPass = config.getProperty("groundtruthPass");
                log(Application.class, "initialize module: GroundTruth");
                applicationModuleFactory.addModule("GroundTruth");
                applicationModuleFactory.getModule("GroundTruth")
                        .initialize(this.getContext(), groundTruthKey, groundTruthPass);
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: GroundTruth reson:" + e);
                applicationModuleFactory.removeModule("GroundTruth");
            }
        } else {

            log(Application.class, "module not used: GroundTruth");
        }



        if(supportOneSignal) {
            try {
                log(Application.class, "initialize module: OneSignal");
                applicationModuleFactory.addModule("OneSignal");
                applicationModuleFactory.getModule("OneSignal").initialize(getApplicationContext());
            } catch (Throwable throwable) {
                log(Application.class, "Can`t initialize or get module: OneSignal reson:" + throwable);
                applicationModuleFactory.removeModule("OneSignal");
            }
        }else{
            // by default all modules disabled
            log(Application.class, "module not used: One Audience");
        }

        if(supportGigya) {
            try {
                log(Application.class, "initialize module: Gigya");
                applicationModuleFactory.addModule("Gigya");
                applicationModuleFactory.getModule("Gigya").initialize(getApplicationContext(),
                        gigyaApiKey,
                        gigyaScreenSetLogin,
                        gigyaScreenSetUpdateProfile,
                        gigyaRegSource,
                        gigyaSiteID,
                        gigyaCloseAppWhenBackPressed
                );
            } catch (Throwable throwable) {
                log(Application.class, "Can`t initialize or get module: Gigya reson:" + throwable);
                applicationModuleFactory.removeModule("Gigya");
            }
        }else{
            // by default all modules disabled
            log(Application.class, "module not used: Gigya");
        }

        // The uploader stays "Mirabex" unless the S3 flag is true, the uploader property names it,
        // and its initialization completes.
        String uploader = "Mirabex";
        // uploaderName was lowercased and is compared ignoring case, so AmazonS3, amazons3 and
        // AMAZONS3 all select S3. If initialization throws, the assignment is skipped and the
        // default uploader is kept.
        if(supportAmazonS3 && uploaderName.equalsIgnoreCase("AmazonS3")){

            try {
                log(Application.class, "initialize module: AmazonS3");
                applicationModuleFactory.addModule("AmazonS3");
                applicationModuleFactory.getModule("AmazonS3").initialize(getApplicationContext());
                uploader = "AmazonS3";
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: AmazonS3 reson:" + e);
            }
        }

        // Set after the S3 decision, so FileUploader receives the final choice, Mirabex or
        // AmazonS3.
        RoboGuice.getInjector(this).getInstance(FileUploader.class).setUploaderType(uploader);

        // Twitter setup catches its own exceptions, so a failure there does not keep the Testing
        // module below from starting.
        initializeTwitter(config);

        // Testing is set up last, after every other module and the uploader have been configured.
        if(supportTester){

            try {
                log(Application.class, "initialize module: Testing");
                applicationModuleFactory.addModule("Testing");
                applicationModuleFactory.getModule("Testing").initialize(getApplicationContext(), testingParams);
                // The named tester is created only when initialize completes, because both calls
                // share one try block; a throw from either removes the Testing module.
                if (!TextUtils.isEmpty(testerClass)) {
                    TestingHelper.getInstance(this).createAndSetTesterForName(this, testerClass);
                }
            } catch (Throwable e) {
                log(Application.class, "Can`t initialize or get module: Testing reson:" + e);
                applicationModuleFactory.removeModule("Testing");
            }
        } else {
            // by default - all modules disabled
            log(Application.class, "module not used: Testing");
        }
    }

    /**
     * Copies three kinds of stored data from temp storage to file storage: the traffic editor
     * data, every StationProfile key and the car menu. Each entry is copied only when no file copy
     * exists, so an existing file is never overwritten, and later starts that find the files
     * present copy nothing. A value that restores as null is still passed to the backup call, and
     * the log then shows <null>.
     */
    private void upgradeStorageFromPreviousVersion() {
        StorageDAO storage = RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
        log(Application.class, "upgradeStorageFromPreviousVersion");

        String trafficKey = "TrafficEditorData";
        if (!storage.hasInFiles(trafficKey)) {
            log(Application.class, trafficKey + " not found in files");
            if (storage.hasInTemp(trafficKey)) {
                log(Application.class, trafficKey + " found in temp");
                TrafficMaster trafficMaster = storage.restoreDataFromTemp(TrafficMaster.class, trafficKey);
                log(Application.class, trafficKey + " read from temp" + (trafficMaster == null ? "<null>" : trafficMaster));
                storage.backupDataToFiles(trafficKey, trafficMaster);
                log(Application.class, trafficKey + " saved to files");
            }
        }

        String stationProfilePrefix = "StationProfile";
        // The pattern is StationProfile followed by .*, and each key returned is migrated under
        // its own name.
        String[] keys = storage.getKeysInTemp(stationProfilePrefix + ".*",0);
        for (String key : keys) {
            log(Application.class, "found stationProfile key in temp: " + key);

            if (!storage.hasInFiles(key)) {
                log(Application.class, key + " not found in files");
                if (storage.hasInTemp(key)) {
                    log(Application.class, key + " found in temp");
                    StationProfile stationProfile = storage.restoreDataFromTempWithParam(StationProfile.class, key, false);
                    log(Application.class, "" + key + " read from temp" + (stationProfile == null ? "<null>" : stationProfile));
                    storage.backupDataToFiles(key, stationProfile);
                    log(Application.class, key + " saved to files");
                }
            }
        }

        String autoMenu = "AUTO_MENU_STORAGE";
        if (!storage.hasInFiles(autoMenu)) {
            log(Application.class, autoMenu + " not found in files");
            if (storage.hasInTemp(autoMenu)) {
                log(Application.class, autoMenu + " found in temp");
                // The car menu is kept as a Serializable, so it is read with the Serializable
                // variant and cast. A stored object of another type would throw ClassCastException
                // here, during onCreate.
                MediaMenuItem menu = (MediaMenuItem) storage.restoreSerialazableFromTemp(autoMenu);
                log(Application.class, autoMenu + " read from temp" + (menu == null ? "<null>" : menu));
                storage.backupSerializableToFiles(autoMenu, menu);
                log(Application.class, autoMenu + " saved to files");
            }
        }
    }

    /**
     * Runs on the timer thread every two minutes. It first asks the tester service accessor to
     * check and start its service, then re-checks the logger configuration.
     */
    private void periodicActions() {
        TesterServiceAccessor.get().checkAndStartService();
        checkLoggerAndTesting();
    }

    /**
     * Acts only when the tester service is connected and reports debug enabled. If the unencrypted
     * save-to-file logger is off, it turns it on, saves the configuration and restarts LogFactory.
     * Later runs then find the logger on and do nothing.
     */
    private void checkLoggerAndTesting() {
        if (TesterServiceAccessor.get().connected()) {
            if (TesterServiceAccessor.get().isDebugEnabled()) {
                LogFactory.ConfigurationHelper configurationHelper = new LogFactory.ConfigurationHelper();
                boolean enabledSaveFile = configurationHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                if (!enabledSaveFile) {
                    LogFactory.get().i(Application.class, "-------- Stop loggers, enable save to file and restart --------");
                    configurationHelper.enableLogger(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                    configurationHelper.saveConfig();
                    // Closes before configuring again, so the running loggers are shut down before
                    // the saved configuration is loaded.
                    LogFactory.get().close();
                    LogFactory.configure();
                }
            }
        }
    }

    /**
     * Writes each message twice: to LogFactory and to logcat at debug level. The logcat tag is the
     * class's simple name, or (no class) when clazz is null.
     */
    private void log(Class clazz, String message) {
        LogFactory.get().i(clazz, message);
        if (clazz != null) {
            Log.d(clazz.getSimpleName(), message);
        } else {
            Log.d("(no class)", message);
        }
    }

    /**
     * Puts our handler back on top when another component has replaced the default since startup.
     * That component's handler becomes previousHandler, so crashes go through ours first and are
     * then forwarded to it. The identity check keeps ourHandler from becoming its own previous
     * handler, which would make it call itself.
     */
    public void setOurUncaughtedExceptionsHandlerBeforeCurrent() {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (uncaughtExceptionHandler != ourHandler) {
            previousHandler = uncaughtExceptionHandler;
            Thread.setDefaultUncaughtExceptionHandler(ourHandler);
        }
    }

    /**
     * Builds the crash handler without installing it, recording the current default first. The
     * handler logs the crash, clears the running markers, saves the debug log, cancels the
     * notification posted under the id R.layout.main_screen and closes LogFactory. It then
     * forwards to previousHandler a copy of the exception with the last saved log lines added to
     * its message, or the original if no copy could be built. With no previous handler, nothing
     * more happens after logging.
     */
    private void CreateHandlerForUncaughtedExceptions() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        ourHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(getPackageName(), "Unhandled exception", ex);

                // Clears both running markers first, before any later step in this handler can
                // fail.
                MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
                MainActivity.mainActivityRunning = false;
                if (DEBUG_LOG) {
                    Log.e(getPackageName(), "Unhandled exception", ex);
                    logCollector.saveLog(WRITE_HPROF);
                }

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(R.layout.main_screen);
                }

                LogFactory.get().e(Application.class, "---------------");
                LogFactory.get().e(Application.class, "    !CRASH!");
                LogFactory.get().e(Application.class, "Uncaught Exception", ex);
                LogFactory.get().close();

                if (previousHandler != null) {

                    // rethrow with the last saved log lines appended to the message
                    Throwable ex2 = null;
                    try {
                        com.axhive.logging.Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
                        // Only a SAVE_LAST logger of type SaveLastLogger provides the recent
                        // lines. Otherwise ex2 stays null and the original exception is forwarded.
                        if (log != null && log instanceof SaveLastLogger) {
                            String lastLogs = ((SaveLastLogger) log).getLastLogs();

                            // The copy keeps the exception's class where possible. It tries a
                            // public (String, Throwable) constructor, then a public (String) one,
                            // and otherwise builds a plain Throwable with the original as its
                            // cause. For example, an IllegalStateException with message boom
                            // becomes a new IllegalStateException whose message is boom, a line
                            // break, logs:, then the saved lines, with ex as its cause.
                            Class<? extends Throwable> clazz = ex.getClass();
                            Constructor<? extends Throwable> constructor = null;

                            try {
                                constructor = clazz.getConstructor(String.class, Throwable.class);
                            } catch (Throwable ths) {
                                constructor = null;
                            }

                            if (constructor == null) {
                                Constructor<? extends Throwable> constructor2 = null;
                                try {
                                    constructor2 = clazz.getConstructor(String.class);
                                } catch (Throwable ths) {
                                    constructor2 = null;
                                }

                                if (constructor2 != null) {
                                    // This path sets no cause; the original trace survives only
                                    // through setStackTrace below.
                                    ex2 = constructor2.newInstance(ex.getMessage() + "\nlogs:\n" + lastLogs);
                                } else {
                                    ex2 = new Throwable(ex.getMessage() + "\nlogs:\n" + lastLogs, ex);
                                }

                            } else {
                                ex2 = constructor.newInstance(ex.getMessage() + "\nlogs:\n" + lastLogs, ex);
                            }

                            // Copying the stack trace makes the new exception report the original
                            // throw site instead of this handler.
                            ex2.setStackTrace(ex.getStackTrace());
                        }
                    } catch (Throwable ths) {}

                    // ex2 is null when no SAVE_LAST logger was found or building the copy threw,
                    // because that catch swallows everything; the original exception is forwarded
                    // in that case.
                    if (ex2 != null) {
                        previousHandler.uncaughtException(thread, ex2);
                    } else {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            }
        };
    }

    /**
     * Requests each listed type once from the base application injector, so any that are bound as
     * singletons are constructed during startup rather than on first use. The three AtlasCache
     * lookups go through the named bindings podcasts_playlist, current_master and titles.
     * AutoHelper is created only on Android 5.0 (API 21) and later.
     */
    private void preloadSingletonObjects()
    {

        RoboGuice.getBaseApplicationInjector(this).getInstance(ApplicationModuleFactory.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManager.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(ObjectManagerHelper.class);


        RoboGuice.getBaseApplicationInjector(this).getInstance(ParserFactory.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(MediaServiceFacade.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(AudioServiceController.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(LocationProvider.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(InterstitialController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdSyncController.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(MirabexHttpUtils.class);

        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
        RoboGuice.getBaseApplicationInjector(this).getInstance(Key.get(AtlasCache.class, Names.named("titles")));

        RoboGuice.getBaseApplicationInjector(this).getInstance(Config.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(LogCollector.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(StorageDAO.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(UiCalculations.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(EpisodeHistoryController.class);
        RoboGuice.getBaseApplicationInjector(this).getInstance(AdBannerRequestController.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RoboGuice.getBaseApplicationInjector(this).getInstance(AutoHelper.class);
        }

    }

    /**
     * Returns the application context rather than an activity context, for LogFactory and any
     * other ContextGetter user.
     */
    @Override
    public Context getContext() {

        return getApplicationContext();
    }

    /**
     * Android calls onTerminate only in emulated process environments, so on real devices this
     * cleanup does not run when the process is killed. Setting the timer to null after cancelling
     * lets a later onCreate skip the cancel step.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(androidAutoConnectedReceiver);

        MirabexAppUtils.setRunningInstance(getApplicationContext(), false);
        MainActivity.mainActivityRunning = false;
        LogFactory.get().close();

        if (periodicActionsTimer != null) {
            periodicActionsTimer.cancel();
            periodicActionsTimer = null;
        }

        TesterServiceAccessor.get().stop();
    }

    /**
     * Builds the auth config from twitterAppId and twitterAppSecret and initializes the SDK with
     * info-level logging and debug on. Any Exception is logged, and startup continues without
     * Twitter.
     */
    private void initializeTwitter(Config config) {
        try {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(
                    config.getProperty("twitterAppId"),
                    config.getProperty("twitterAppSecret")
            );
            TwitterConfig twitterConfig = new TwitterConfig.Builder(this)
                    .logger(new DefaultLogger(Log.INFO))
                    .twitterAuthConfig(authConfig)
                    .debug(true)
                    .build();
            Twitter.initialize(twitterConfig);
        } catch (Exception e) {
            LogFactory.get().e(Application.class, "Initialize twitter error", e);
        }
    }
}

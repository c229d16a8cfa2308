/*
 * Drives MainActivity under Robolectric and checks what it does by calling its WebView's shadowed
 * WebViewClient and WebChromeClient directly, with no real browser engine involved. Each test
 * calls start, which sets connectivity through the shared setOnline helper before the activity is
 * built, so the network state at creation decides whether the WebView layout or the offline screen
 * appears. The getters below look up the activity, WebView and clients again on every access.
 * Tests that must keep an older client copy it into a local first. Requests and errors are
 * hand-built objects, and outcomes are read back from shadows: the last loaded URL, started
 * activities and registered network callbacks.
 */
package com.dordaren.allinone

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The page the activity loads first and after reopening; many assertions compare lastLoadedUrl
     * against it.
     */
    private val dashboard = "https://streaming-portal.example/web/dashboard.php"
    /**
     * setOnline looks up the same system service, so both act on one ConnectivityManager shadow.
     */
    private val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Custom getters rather than stored values: after start runs again, or the offline screen
     * replaces the layout, each access returns the current objects.
     */
    private val activity get() = controller.get()
    /**
     * Only usable while the WebView layout is showing; on the offline screen the lookup finds no
     * view.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val client: WebViewClient get() = shadowOf(webView).webViewClient
    private val chrome: WebChromeClient get() = shadowOf(webView).webChromeClient

    /**
     * Connectivity must be set before setup(), because the activity chooses its screen while
     * setup() runs it through create, start and resume.
     */
    private fun start(online: Boolean) {
        setOnline(online)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The offline screen is detected by the presence of its image view.
     */
    private fun offlineScreenShows() = activity.findViewById<View?>(R.id.no_internet_image) != null

    /**
     * mainFrame defaults to true; otherErrorsLeaveThePage passes false to model a subresource
     * request.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the error code drives the activity's checks, so the description is fixed.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * Any non-null response counts as blocked, since null lets WebView fetch the resource
     * normally.
     */
    private fun blocked(url: String) = client.shouldInterceptRequest(webView, request(url)) != null

    /**
     * The one-element array is flipped by onCustomViewHidden, so tests can see whether and when
     * the activity released a custom view.
     */
    private fun customView(): Pair<View, BooleanArray> {
        val hidden = booleanArrayOf(false)
        val view = View(activity)
        chrome.onShowCustomView(view, WebChromeClient.CustomViewCallback { hidden[0] = true })
        return view to hidden
    }

    // Job 1
    @Test
    fun startsOnlineOnTheDashboard() {
        start(online = true)
        assertEquals(R.id.main, shadowOf(activity).contentView.id)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.supportMultipleWindows())
        assertTrue(webView.settings.javaScriptCanOpenWindowsAutomatically)
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        val root = activity.findViewById<View>(R.id.main)
        // System-bar insets of 1, 2, 3 and 4 must come back as the root's left, top, right and
        // bottom padding.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    // Job 2
    @Test
    fun offlineScreenRefreshesOnlyOnceOnline() {
        start(online = false)
        val image = activity.findViewById<ImageView>(R.id.no_internet_image)
        // Glide loads the GIF asynchronously, so the main looper is drained up to 50 times with 50
        // ms sleeps (about 2.5 s of sleeping) until the drawable becomes a GifDrawable.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (image.drawable is GifDrawable) break
            Thread.sleep(50)
        }
        assertTrue(image.drawable is GifDrawable)
        // Still offline, so the refresh click must leave the offline screen in place.
        activity.findViewById<View>(R.id.button_refresh_internet).performClick()
        assertNull(activity.findViewById(R.id.webView))
        setOnline(true)
        activity.findViewById<View>(R.id.button_refresh_internet).performClick()
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
    }

    // Job 3
    @Test
    fun followsTheNetwork() {
        start(online = false)
        // single() also asserts that exactly one network callback was registered at start.
        val callback = shadowOf(cm).networkCallbacks.single()
        setOnline(true)
        callback.onAvailable(cm.activeNetwork!!)
        val opened = webView
        assertEquals(dashboard, shadowOf(opened).lastLoadedUrl)
        // A second onAvailable while the page is already open must keep the same WebView instance.
        callback.onAvailable(cm.activeNetwork!!)
        assertSame(opened, webView)
        // Losing a network that is not the active one (id 99) must change nothing.
        callback.onLost(ShadowNetwork.newInstance(99))
        assertSame(opened, webView)
        // The network is captured first because activeNetwork no longer returns it once offline.
        val network = cm.activeNetwork!!
        setOnline(false)
        callback.onLost(network)
        assertTrue(offlineScreenShows())
        // Pausing must unregister the callback.
        controller.pause()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun offlineAtPageStartOrLinkClickShowsTheOfflineScreen() {
        start(online = true)
        val view = webView
        val viewClient = client
        setOnline(false)
        viewClient.onPageStarted(view, "https://streaming-portal.example/watch", null)
        assertTrue(offlineScreenShows())
        // A fresh activity is needed because the first one has switched to the offline screen;
        // here the link path is tested instead of page start.
        start(online = true)
        val linkClient = client
        setOnline(false)
        assertTrue(linkClient.shouldOverrideUrlLoading(webView, request("https://streaming-portal.example/watch")))
        assertTrue(offlineScreenShows())
    }

    // Job 4
    @Test
    fun blocksAdRequests() {
        start(online = true)
        val response = client.shouldInterceptRequest(webView, request("https://doubleclick.net/pixel"))!!
        // The block response carries an empty body: read() is already at end of stream.
        assertEquals(-1, response.data.read())
        assertNull(client.shouldInterceptRequest(webView, request("https://streaming-portal.example/movie.mp4")))
        // The deprecated string overload is filtered too, here by an /ads/ path on an ordinary
        // host.
        @Suppress("DEPRECATION")
        assertNotNull(client.shouldInterceptRequest(webView, "https://cdn.example/ads/x.js"))
        @Suppress("DEPRECATION")
        assertNull(client.shouldInterceptRequest(webView, "https://cdn.example/movie.js"))
    }

    @Test
    fun adHostRules() {
        start(online = true)
        // Matching ignores case. A subdomain of a listed host matches, but a name that only ends
        // with the same letters does not, and for one entry the bare parent domain passes. An
        // /ads/ path counts even inside a javascript: URL, and about:blank passes.
        assertTrue(blocked("https://DoubleClick.net/x"))
        assertTrue(blocked("https://cdn.taboola.com/x"))
        assertTrue(blocked("https://x.adsrvr.org/x"))
        assertFalse(blocked("https://adsrvr.org/x"))
        assertFalse(blocked("https://nottaboola.com/x"))
        assertTrue(blocked("javascript:load('/ads/')"))
        assertFalse(blocked("about:blank"))
    }

    // Job 5
    @Test
    fun remoteAdHostsAreAddedAndDropped() {
        start(online = true)
        // The database is one instance for the whole process, so values written here would reach
        // later tests without the reset in finally.
        val remote = FirebaseDatabase.getInstance().getReference("ads_hopst")
        try {
            // Blank, whitespace-only and "null" entries are ignored, and a bare host without a
            // scheme adds nothing; only the full URL's host becomes blocked.
            remote.setValue(listOf("https://metrics.partner.example/pixel", "", "  ", "null", "partner2.example"))
            assertTrue(blocked("https://metrics.partner.example/x"))
            assertFalse(blocked("https://partner2.example/x"))
            // A new value replaces the previous remote set, whether sent as a list or a map, while
            // the built-in hosts stay blocked.
            remote.setValue(mapOf("a" to "https://partner3.example/"))
            assertFalse(blocked("https://metrics.partner.example/x"))
            assertTrue(blocked("https://partner3.example/x"))
            assertTrue(blocked("https://doubleclick.net/x"))
        } finally {
            remote.setValue(null)
        }
        // Reopening the page keeps one listener, and the activity's goes when it is destroyed.
        val listeners = FirebaseDatabase.getInstance().listeners.getValue("ads_hopst")
        val count = listeners.size
        // A host-lookup error on the main frame switches to the offline screen, and the refresh
        // click while online reopens the page.
        client.onReceivedError(webView, request(dashboard), error(WebViewClient.ERROR_HOST_LOOKUP))
        activity.findViewById<View>(R.id.button_refresh_internet).performClick()
        assertEquals(count, listeners.size)
        controller.pause().stop().destroy()
        assertEquals(count - 1, listeners.size)
    }

    // Job 6
    @Test
    fun handlesLinks() {
        start(online = true)
        val pm = shadowOf(activity.packageManager)
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Other" } }
        // The ad link is consumed without navigating, so the dashboard stays the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://doubleclick.net/click")))
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
        // A same-site link is loaded by the activity itself, so the method still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://streaming-portal.example/movie")))
        assertEquals("https://streaming-portal.example/movie", shadowOf(webView).lastLoadedUrl)

        val tel = Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))
        pm.addResolveInfoForIntent(tel, app)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals(tel.data, shadowOf(activity).nextStartedActivity.data)
        // With nothing resolving mailto:, the link is still consumed but no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example")))
        assertNull(shadowOf(activity).nextStartedActivity)

        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=other.app;end"
        // The resolve info is registered for the parsed intent with CATEGORY_BROWSABLE, so it only
        // matches if the activity adds that category. The assertions below also require the
        // explicit component to be cleared.
        pm.addResolveInfoForIntent(Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), app)
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)))
        val started = shadowOf(activity).nextStartedActivity
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(started.component)
    }

    @Suppress("DEPRECATION")
    @Test
    fun intentLinkFallsBackWhenNothingResolves() {
        start(online = true)
        val fallback = "https://streaming-portal.example/fallback"
        assertTrue(client.shouldOverrideUrlLoading(webView,
            "intent://x/#Intent;scheme=nothing;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
        // Without a fallback, the link is consumed but nothing loads or starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x/#Intent;scheme=nothing;end"))
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // Job 7
    @Test
    fun cleansPagesButTheDashboard() {
        start(online = true)
        val indicator = activity.findViewById<View>(R.id.loading_indicator)
        // Page start shows the loading indicator and injects a javascript: URL that adds a style
        // whose content is decoded in the page with window.atob.
        client.onPageStarted(webView, "https://streaming-portal.example/watch", null)
        assertEquals(View.VISIBLE, indicator.visibility)
        val css = shadowOf(webView).lastLoadedUrl
        assertTrue(css.startsWith("javascript:") && css.contains("style.innerHTML = window.atob('"))
        client.onPageFinished(webView, "https://streaming-portal.example/watch")
        assertEquals(View.GONE, indicator.visibility)
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("removeElements("))

        // On the dashboard neither callback injects a script, so the explicitly loaded URL stays
        // last.
        webView.loadUrl(dashboard)
        client.onPageStarted(webView, dashboard, null)
        client.onPageFinished(webView, dashboard)
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
    }

    // Job 8
    @Test
    fun connectivityErrorsOnTheMainFrameShowTheOfflineScreen() {
        start(online = true)
        client.onReceivedError(webView, request(dashboard), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertTrue(offlineScreenShows())
        // A second activity checks that the deprecated error overload with a timeout code has the
        // same effect.
        start(online = true)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timed out", dashboard)
        assertTrue(offlineScreenShows())
    }

    @Test
    fun otherErrorsLeaveThePage() {
        start(online = true)
        // A connect error on a subresource and a bad-URL error on the main frame both leave the
        // page open.
        client.onReceivedError(webView, request("https://cdn.example/a.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        client.onReceivedError(webView, request(dashboard), error(WebViewClient.ERROR_BAD_URL))
        assertFalse(offlineScreenShows())
    }

    // Job 9
    @Test
    fun fullscreenVideo() {
        start(online = true)
        val container = activity.findViewById<FrameLayout>(R.id.fullscreen_container)
        val (view, hidden) = customView()
        assertSame(view, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, webView.visibility)
        // Entering fullscreen forces landscape, and hiding it restores portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        chrome.onHideCustomView()
        assertTrue(hidden[0])
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun aSecondFullscreenRequestOnlyHidesTheFirst() {
        start(online = true)
        val (_, firstHidden) = customView()
        // The second view is not shown either: the container ends empty and the WebView visible.
        customView()
        assertTrue(firstHidden[0])
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fullscreen_container).childCount)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    // Job 10
    @Test
    fun backLeavesFullscreenThenGoesBackThenFinishes() {
        start(online = true)
        val (_, hidden) = customView()
        shadowOf(webView).setCanGoBack(true)
        // The first back press only leaves fullscreen, the next one goes back in history, and the
        // last one finishes once there is no history.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden[0])
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // Job 11
    @Test
    fun popupsAreSwallowed() {
        start(online = true)
        // The popup request is consumed without opening a window or navigating the current page.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain()))
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
    }
}

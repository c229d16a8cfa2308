/*
 * Hosts one WebView that opens a fixed start page and filters what it loads. Requests whose host
 * matches a blocklist, or whose URL contains one of a set of keywords, get an empty response or
 * are never navigated to. The blocklist starts from a string-array resource and is rebuilt each
 * time a Firebase Realtime Database node changes. On every page other than the start page,
 * injected JavaScript first hides and then removes elements matched by CSS selectors. Connectivity
 * is checked on create, on each navigation and by a network callback live between onResume and
 * onPause, which swaps between the WebView layout and a no-internet layout.
 */
package com.dordaren.allinone

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.ByteArrayInputStream
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * The WebView, progress bar and fullscreen container are assigned only in initializeWebView,
     * after the main layout is set, so nothing may touch them while the no-internet screen is the
     * first screen.
     */
    private lateinit var webView: WebView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Created once in onCreate and reused for every register and unregister pair in onResume and
     * onPause.
     */
    private lateinit var networkCallback: NetworkCallback
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * customView and customViewCallback are both non-null exactly while a page's fullscreen view
     * is shown, and hideCustomView clears them together.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Resolved when the activity object is constructed, before onCreate runs; the listener
     * attached to it is kept in adHostListener so it can be detached again.
     */
    private val adHostsRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("ads_hopst")
    private var adHostListener: ValueEventListener? = null
    
    /**
     * Entries are exact host names, which also match their subdomains, or "*."-prefixed wildcards.
     * The Firebase listener replaces the whole set object instead of editing it in place.
     */
    private lateinit var adHosts: MutableSet<String>
    
    /**
     * Substrings matched against the lowercased full URL, so every entry is lowercase; any single
     * match blocks. For example, any URL whose path or query contains "redirect" is blocked even
     * when its host is not listed.
     */
    private val adKeywords = setOf(
        "/ads/",
        "/banner/",
        "?ad_id=",
        "advertisement",
        "-ad-",
        "redirect",
        "/ad/",
        "pop-up",
        "advert",
        "advertising",
        "bkash",
        "doubleclick",
        "googlesyndication",
        "google-analytics",
        "adservice",
        "adserver",
        "adsense",
        "adnxs",
        "adroll",
        "adform",
        "rubiconproject",
        "openx",
        "pubmatic",
        "criteo",
        "yieldmo",
        "inmobi",
        "applovin",
        "unityads",
        "vungle",
        "mopub",
        "tapjoy",
        "chartboost",
        "vpaid",
        "vast",
        "imasdk",
        "preroll",
        "postroll",
        "midroll",
        "ad-choices",
        "ad-wrapper",
        "ad-container",
        "ad-placeholder",
        "ad-slot",
        "ad-banner",
        "ad_network",
        "adclick",
        "adframe",
        "adview",
        "popupads",
        "interstitial",
        "pagead",
        "ads.js",
        "ad-logic",
        "ad-server",
        "ad-placement",
        "advertisement.js",
        "banner-ads"
    )

    /**
     * Pages whose URL string equals this value exactly are exempt from the element hiding and
     * removal, so the same page with an added query or trailing slash is still stripped.
     */
    private val initialUrl = "https://streaming-portal.example/web/dashboard.php"

    /**
     * Only the network state decides the first layout; if offline, the WebView and its lateinit
     * views stay unassigned until initializeWebView runs later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Back button support
        backPressedCallback = object : OnBackPressedCallback(true) {
            // Order matters: an open fullscreen view is closed first, then WebView history is
            // walked back, and only with no history does the activity finish.
            override fun handleOnBackPressed() {
                if (customView != null) {
                    hideCustomView()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // If webView can't go back, close the app
                    finish()
                }
            }
        }
        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // Disable by default until WebView is initialized
        backPressedCallback.isEnabled = false

        // Network status callback
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only created here; it is registered in onResume.
        networkCallback = NetworkCallback()

        if (isNetworkAvailable()) {
            initializeWebView()
        } else {
            showNoInternetScreen()
        }
    }

    /**
     * Each call inflates a fresh layout and rebinds webView to the new instance, so any earlier
     * WebView and its history are dropped and the start page loads again. Called from onCreate,
     * the refresh button and the network callback.
     */
    private fun initializeWebView() {
        backPressedCallback.isEnabled = true
        setContentView(R.layout.activity_main)

        // Reset from the resource on every call; the Firebase listener set up next replaces it
        // again when data arrives.
        adHosts = resources.getStringArray(R.array.ad_hosts).toMutableSet()

        // The listener setup removes any earlier listener first, so repeated initialization does
        // not stack listeners.
        setupFirebaseAdHostListener()

        // enableEdgeToEdge lets content draw behind the system bars, so the root is padded by
        // their insets to keep the WebView visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        webView = findViewById(R.id.webView)
        loadingIndicator = findViewById(R.id.loading_indicator)
        fullscreenContainer = findViewById(R.id.fullscreen_container)

        webView.webViewClient = AdBlockingWebViewClient()
        webView.webChromeClient = AdBlockingWebChromeClient()
        webView.settings.javaScriptEnabled = true
        // With multiple windows supported and scripts allowed to open windows, window.open calls
        // reach AdBlockingWebChromeClient.onCreateWindow instead of replacing the current page.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.loadUrl(initialUrl)
    }

    private fun setupFirebaseAdHostListener() {
        adHostListener?.let { adHostsRef.removeEventListener(it) }
        // addValueEventListener returns the same listener it was given, which is stored so
        // onDestroy and later calls can remove it.
        adHostListener = adHostsRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val newHosts = mutableSetOf<String>()
                for (snapshot in dataSnapshot.getChildren()) {
                    val value = snapshot.getValue(String::class.java)
                    // Skips missing and blank values and the literal text "null".
                    if (value == null || value.isBlank() || value == "null") {
                        continue
                    }
                    val uri = Uri.parse(value.trim())
                    val host = uri.host
                    if (host == null || host.isBlank()) {
                        continue
                    }
                    newHosts.add(host)
                }
                // Rebuilt from the resource each time, so a host removed from the database drops
                // out of the set on the next change.
                val updatedHosts = resources.getStringArray(R.array.ad_hosts).toMutableSet()
                updatedHosts.addAll(newHosts)
                adHosts = updatedHosts
            }

            // On cancellation the set keeps whatever value it last had.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        })
    }

    /**
     * Replaces the whole content view. webView still refers to the old, detached instance and
     * stays initialized, so NetworkCallback.onAvailable will not rebuild the page later; the
     * refresh button is the way back.
     */
    private fun showNoInternetScreen() {
        // Back presses would otherwise act on the detached WebView instead of using default
        // handling.
        backPressedCallback.isEnabled = false
        setContentView(R.layout.no_internet)
        val gifImageView = findViewById<ImageView>(R.id.no_internet_image)
        Glide.with(this)
            .asGif()
            .load(R.drawable.ic_no_internet)
            .into(gifImageView)
        val refreshButton = findViewById<ImageButton>(R.id.button_refresh_internet)
        // A tap does nothing unless a validated internet connection is present.
        refreshButton.setOnClickListener {
            if (isNetworkAvailable()) {
                initializeWebView()
            }
        }
    }

    /**
     * Registering here and unregistering in onPause means network events are handled only while
     * the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        val networkRequest = NetworkRequest.Builder().build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onPause() {
        super.onPause()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Detaches the database listener so it no longer updates this activity after destruction.
     */
    override fun onDestroy() {
        adHostListener?.let { adHostsRef.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * ConnectivityManager calls these methods off the main thread, so UI changes go through
     * runOnUiThread.
     */
    private inner class NetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // The network that became available may not be the active one or may lack validation,
            // so the active network is checked again.
            if (!isNetworkAvailable()) return
            runOnUiThread {
                // Only the first initialization happens here; once webView is set, coming back
                // online does not reload.
                if (!this@MainActivity::webView.isInitialized) {
                    initializeWebView()
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Losing one network while another active network still has validated internet changes
            // nothing.
            if (isNetworkAvailable()) return
            runOnUiThread {
                showNoInternetScreen()
            }
        }
    }

    /**
     * Needs both capabilities: a network that claims internet but has not been validated, such as
     * one behind a sign-in portal, counts as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private inner class AdBlockingWebViewClient : WebViewClient() {
        /**
         * A zero-byte text/plain body handed back for every blocked resource request.
         */
        private val emptyResponse: WebResourceResponse =
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream("".toByteArray()))

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Checked before any other work, so an offline navigation is stopped and the
            // no-internet layout is shown instead.
            if (!isNetworkAvailable()) {
                runOnUiThread { showNoInternetScreen() }
                view?.stopLoading()
                return
            }
            super.onPageStarted(view, url, favicon)
            loadingIndicator.visibility = View.VISIBLE

            // The start page is left untouched; every other page gets the hiding stylesheet.
            if (url != initialUrl) {

                // Besides ad selectors, this also hides headers, footers, logos, social buttons,
                // widgets and floating controls. Substring selectors such as [class*='ads'] match
                // any class name containing those letters.
                val adElementCssRules = "[class*='ad-'], [id*='ad-'], [class*='banner'], [id*='banner'], [class*='alert'], [id*='alert'], [class*='notification'], [id*='notification'], [class*='message'], [id*='message'], [class*='notice'], [id*='notice'], [class*=' ad '], [class*='ads'], [class*='advert'], [class*='popup'], [id*='popup'], [class*='video-ad'], [id*='video-ad'], [class*='preroll'], [id*='preroll'], [class*='videoAd'], [class*='imasdk'], .ad-banner, #ad-banner, .ad-container, #ad-container, .ad-wrapper, #ad-wrapper, .ad-slot, #ad-slot, iframe[name*='ad'], iframe[src*='ad'], div[data-ad-format], [class*='ad-label'], [id*='ad-label'], [class*='ad-notice'], [id*='ad-notice'], [class*='push-notification'], [id*='push-notification'], [class*='toast'], [id*='toast'], div[data-ad-unit], div[data-ad-client], [class*='social-bar'], [id*='social-bar'], [class*='sticky-ad'], [id*='sticky-ad'], [class*='top-notification'], [id*='top-notification'], div[class*='top-bar'], div[class*='header-ad'], footer, .footer, #footer, [role='contentinfo'], .logo, .site-logo, #logo, [role='logo'], [aria-label*='logo'], [class*='logo'], #header-inner, .header-widget, #footer-widgets, .footer-bar, .credit-wrapper, .header, #header, .logo-container, .header-wrapper, #header-wrapper, .title-wrapper, #title-wrapper, .site-title, #site-title, .footer-container, .footer-wrapper, #footer-wrapper, #footer-credits, .copyright-area, .social, .socials, .social-media, .social-icons, .social-share, .social-sharing, .share, .sharing, .share-buttons, .addthis_toolbox, [class*='-share'], [id*='-share'], [class*='social-'], [id*='social-'], [class*='widget'], [id*='widget'], [class*='floating'], [class*='fab'], [class*='back-to-top'], [id*='back-to-top'], [class*='scroll-top'] { display: none !important; }"
                // The CSS is Base64-encoded in Kotlin and decoded in the page with atob, so quotes
                // and brackets in the selectors cannot break the JavaScript string literal.
                val js =
                    "javascript:(function() { " +
                            "var parent = document.head || document.body;" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            "style.innerHTML = window.atob('" + Base64.encodeToString(
                        adElementCssRules.toByteArray(),
                        Base64.NO_WRAP
                    ) + "');" +
                            "parent.appendChild(style)" +
                            "})()"

                // Running at page start hides matching elements as they render; onPageFinished
                // later removes them from the DOM.
                view?.loadUrl(js)
            }
        }

        /**
         * Once loading ends, the indicator is hidden and, except on the start page, the matched
         * elements are deleted outright.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            loadingIndicator.visibility = View.GONE

            if (url != initialUrl) {
                // The selector groups mirror the hiding CSS. removeElements skips nodes with no
                // parent because removeChild needs one, and the closing lines zero the bottom
                // padding and margin left behind by removed footers.
                val js = "javascript:(function() { " +
                        "function removeElements(selector) { " +
                        "  var elements = document.querySelectorAll(selector); " +
                        "  for (var i = 0; i < elements.length; i++) { " +
                        "    if (elements[i] && elements[i].parentNode) { elements[i].parentNode.removeChild(elements[i]); } " +
                        "  } " +
                        "} " +

                        "removeElements(\"[class*='ad-'], [id*='ad-'], [class*='banner'], [id*='banner'], [class*='alert'], [id*='alert'], [class*='notification'], [id*='notification'], [class*='message'], [id*='message'], [class*='notice'], [id*='notice'], [class*=' ad '], [class*='ads'], [class*='advert'], [class*='popup'], [id*='popup'], [class*='video-ad'], [id*='video-ad'], [class*='preroll'], [id*='preroll'], [class*='videoAd'], [class*='imasdk'], .ad-banner, #ad-banner, .ad-container, #ad-container, .ad-wrapper, #ad-wrapper, .ad-slot, #ad-slot, iframe[name*='ad'], iframe[src*='ad'], div[data-ad-format]\"); " +
                        "removeElements(\"[class*='ad-label'], [id*='ad-label'], [class*='ad-notice'], [id*='ad-notice'], [class*='push-notification'], [id*='push-notification'], [class*='toast'], [id*='toast'], div[data-ad-unit], div[data-ad-client]\"); " +
                        "removeElements(\"[class*='social-bar'], [id*='social-bar'], [class*='sticky-ad'], [id*='sticky-ad'], [class*='top-notification'], [id*='top-notification'], div[class*='top-bar'], div[class*='header-ad']\"); " +


                        "removeElements('footer, .footer, #footer, [role=\"contentinfo\"]'); " +
                        "removeElements('.logo, .site-logo, #logo, [role=\"logo\"], [aria-label*=\"logo\"], [class*=\"logo\"]'); " +
                        "removeElements('#header-inner, .header-widget, #footer-widgets, .footer-bar, .credit-wrapper, .header, #header, .logo-container, .header-wrapper, #header-wrapper, .title-wrapper, #title-wrapper, .site-title, #site-title, .footer-container, .footer-wrapper, #footer-wrapper, #footer-credits, .copyright-area'); " +
                        "removeElements('.social, .socials, .social-media, .social-icons, .social-share, .social-sharing, .share, .sharing, .share-buttons, .addthis_toolbox, [class*=\"-share\"], [id*=\"-share\"], [class*=\"social-\"], [id*=\"social-\"], [class*=\"widget\"], [id*=\"widget\"]');" +

                        "if (document.body) { document.body.style.paddingBottom = '0px'; document.body.style.marginBottom = '0px'; }" +

                        "var mainContent = document.querySelector('main, #main, .main, #content, .content, #page, .page');" +
                        "if (mainContent) { mainContent.style.paddingBottom = '0px'; }" +
                        "})();"
                view?.loadUrl(js)
            }
        }

        /**
         * Only main-frame failures switch to the no-internet screen, so a failing image or script
         * does not replace a loaded page.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            if (request.isForMainFrame) {
                handleError(error.errorCode)
            }
        }

        /**
         * The older callback has no request object, so every error it reports is passed on.
         */
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            handleError(errorCode)
        }

        /**
         * Only timeout, I/O, connect and host-lookup errors mean no connection; any other error
         * code leaves the WebView's own error page in place.
         */
        private fun handleError(errorCode: Int) {
            when (errorCode) {
                ERROR_TIMEOUT, 
                ERROR_IO, 
                ERROR_CONNECT, 
                ERROR_HOST_LOOKUP -> { 
                    runOnUiThread { showNoInternetScreen() }
                }
            }
        }

        /**
         * Always returns true, so the WebView never navigates by itself. The checks run in order:
         * offline, missing request, blocked URL, http or https loaded here, intent URIs, then any
         * other scheme sent to an external app, else dropped.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (!isNetworkAvailable()) {
                runOnUiThread { showNoInternetScreen() }
                return true
            }

            val url = request?.url ?: return true
            val urlString = url.toString()
            val host = url.host

            // A blocked navigation is consumed, so the click has no effect.
            if (isAd(urlString, host)) {
                return true
            }

            if (url.scheme == "http" || url.scheme == "https") {
                view?.loadUrl(urlString)
                return true
            }

            // Handle special schemes (tel, mailto, intent, etc.)
            if (url.scheme == "intent") {
                try {
                    // Clearing component and selector and adding the browsable category means the
                    // intent resolves only through activities that accept browsable intents, not a
                    // class named in the URI.
                    val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        return true
                    } else {
                        // For "intent:" scheme with fallback_url
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view?.loadUrl(fallbackUrl)
                            return true
                        }
                        return true // Consume URL to prevent WebView from handling it or throwing errors
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            // Try to open in an appropriate external app
            try {
                // Covers schemes like tel or mailto by handing the raw URI to whichever app
                // resolves it.
                val intent = Intent(Intent.ACTION_VIEW, url)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    return true
                }
            } catch (e: Exception) {
                // ignore
            }

            return true // Consume the URL to prevent WebView from attempting to load it and showing an error
        }

        /**
         * Older-API twin of the method above with the same order of checks; changes to one should
         * be made to both.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, urlString: String?): Boolean {
            if (!isNetworkAvailable()) {
                runOnUiThread { showNoInternetScreen() }
                return true
            }

            if (urlString == null) return true
            // toUri parses the string the same way Uri.parse does.
            val url = urlString.toUri()
            val host = url.host

            if (isAd(urlString, host)) {
                return true
            }

            if (url.scheme == "http" || url.scheme == "https") {
                view?.loadUrl(urlString)
                return true
            }

            // Handle special schemes (tel, mailto, intent, etc.)
            if (url.scheme == "intent") {
                try {
                    val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        return true
                    } else {
                        // For "intent:" scheme with fallback_url
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view?.loadUrl(fallbackUrl)
                            return true
                        }
                        return true // Consume URL to prevent WebView from handling it or throwing errors
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }

            // Try to open in an appropriate external app
            try {
                val intent = Intent(Intent.ACTION_VIEW, url)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    return true
                }
            } catch (e: Exception) {
                // ignore
            }

            return true // Consume the URL to prevent WebView from attempting to load it and showing an error
        }

        /**
         * Runs for every resource request, including subresources. A blocked URL gets the empty
         * response, and anything else goes to the default handling, which lets the WebView fetch
         * it normally.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // With a null request the URL becomes the text "null" and the host is null; no keyword
            // matches, so the request falls through to the default handling.
            val urlString = request?.url.toString()
            val host = request?.url?.host

            if (isAd(urlString, host)) {
                return emptyResponse
            }

            return super.shouldInterceptRequest(view, request)
        }

        @Suppress("DEPRECATION")
        override fun shouldInterceptRequest(
            view: WebView?,
            urlString: String?
        ): WebResourceResponse? {
            // A null URL skips the check and goes straight to the default handling.
            if (urlString != null) {
                val host = urlString.toUri().host
                if (isAd(urlString, host)) {
                    return emptyResponse
                }
            }
            return super.shouldInterceptRequest(view, urlString)
        }

        /**
         * Example: listed "doubleclick.net" matches "doubleclick.net" and
         * "static.doubleclick.net", but not "notdoubleclick.net", thanks to the leading dot. A
         * wildcard "*.ads.net" becomes ".ads.net" and matches "x.ads.net" but not "ads.net"
         * itself.
         */
        private fun isAd(urlString: String, host: String?): Boolean {
            val lowercaseUrl = urlString.lowercase(Locale.ROOT)
            val lowercaseHost = host?.lowercase(Locale.ROOT)

            // URLs without a host, such as data: or about: URLs, are judged by keywords alone.
            if (lowercaseHost == null) {
                return adKeywords.any { lowercaseUrl.contains(it) }
            }

            val isAdHost = adHosts.any { adHost ->
                val lowercaseAdHost = adHost.lowercase(Locale.ROOT)
                if (lowercaseAdHost.startsWith("*.")) {
                    lowercaseHost.endsWith(lowercaseAdHost.substring(1))
                } else {
                    lowercaseHost == lowercaseAdHost || lowercaseHost.endsWith(".$lowercaseAdHost")
                }
            }

            if (isAdHost) return true
            // Keywords are still checked for unlisted hosts, so an allowed host can be blocked by
            // its path or query.
            return adKeywords.any { lowercaseUrl.contains(it) }
        }
    }

    private fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // If a fullscreen view is already open, the new request only closes it; the new view is
        // not shown.
        if (customView != null) {
            hideCustomView()
            return
        }
        customView = view
        customViewCallback = callback
        fullscreenContainer.addView(customView)
        fullscreenContainer.visibility = View.VISIBLE
        webView.visibility = View.GONE
        // The video view is shown in the container, the WebView is hidden and landscape is forced.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun hideCustomView() {
        if (customView == null) return
        fullscreenContainer.removeView(customView)
        fullscreenContainer.visibility = View.GONE
        customView = null
        // Telling the page its fullscreen view is gone lets it leave fullscreen; the callback
        // reference is dropped right after.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        webView.visibility = View.VISIBLE
        // Returns to portrait after fullscreen, whatever the orientation was before.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private inner class AdBlockingWebChromeClient : WebChromeClient() {
        /**
         * Returning true without ever sending resultMsg means a popup window is never attached.
         */
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Popup windows are swallowed without creating a new WebView.
            return true
        }

        // Called when a page requests fullscreen (e.g. videos)
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // Both the view and the callback are needed, since hideCustomView must report back
            // through the callback.
            if (view != null && callback != null) {
                showCustomView(view, callback)
            }
        }

        /**
         * Does nothing when no fullscreen view is open, because hideCustomView returns early.
         */
        override fun onHideCustomView() {
            hideCustomView()
        }
    }
}

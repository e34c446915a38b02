/*
 * Google Analytics (GA4) for the pages of the remote GUI. With a tracking id configured, the cookie bar asks the user;
 * the tracker (gtag.js) is loaded only once the user has accepted the cookies. Without an id nothing happens.
 */
( function( $ ) {
    var data;

    function loadTracker() {
        if( window.gtag ) {
            return;
        }
        window.dataLayer = window.dataLayer || [];
        window.gtag = function() {
            window.dataLayer.push( arguments );
        };
        var config = {};
        if( data.gtagCookieName ) {
            config.cookie_prefix = data.gtagCookieName;
        }
        if( data.gtagCookieDomain ) {
            config.cookie_domain = data.gtagCookieDomain;
        }
        window.gtag( 'js', new Date() );
        window.gtag( 'config', data.gtagId, config );
        var script = document.createElement( 'script' );
        script.async = true;
        script.src = 'https://www.googletagmanager.com/gtag/js?id=' + encodeURIComponent( data.gtagId );
        document.head.appendChild( script );
    }

    // the runtime data and the texts follow this script in remotegui.lib.js: read them once the page is loaded
    $( function() {
        data = ( window.runtimeData || {} ).GoogleAnalyticsRuntimeData || {};
        var i18n = window.i18n || {};
        if( !data.gtagId ) {
            return;
        }
        $.cookieBar( {
            message: i18n[ 'googleanalytics.cookiebar.message' ],
            acceptText: i18n[ 'googleanalytics.cookiebar.accept' ],
            acceptFunction: loadTracker,
            declineButton: true,
            declineText: i18n[ 'googleanalytics.cookiebar.decline' ],
            autoEnable: false,
            fixed: true,
            bottom: true
        } );
        if( $.cookieBar( 'cookies' ) ) {
            loadTracker();
        }
    } );
} )( jQuery );

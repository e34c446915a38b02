/* Embedded mode: inside a frame of another application, or with embedded=true in the address, the pages of the remote GUI show without their own frame. */
( function() {
    if( window.self !== window.top || /[?&]embedded=true(&|$)/.test( window.location.search ) ) {
        document.documentElement.className += ' embedded';
    }
} )();

/* Adds the command "Print via PDF" to the HTML viewer: it opens the shown report as PDF, to print it from the browser's PDF view. */
(function() {
    var button = document.createElement( 'button' );
    button.textContent = 'Print via PDF';
    button.onclick = function() {
        var url = new URL( location.href );
        url.searchParams.set( 'format', 'pdf' );
        window.open( url.href );
    };
    document.body.appendChild( button );
})();

/* Sample extension of the HTML viewer: adds a line to the viewer page. */
(function() {
    var line = document.createElement( 'p' );
    line.textContent = 'Sample HTML viewer extension loaded';
    document.body.appendChild( line );
})();

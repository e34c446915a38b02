/* STRING_TABLE: rows of texts under the field's columns; the value is the JSON array of the rows. */
taskplanner.directive( 'tpStringTableField', tpField(
    '<table class="tp-table"><tr><th ng-repeat="c in field.columns">{{c}}</th><th></th></tr>'
    + '<tr ng-repeat="row in rows"><td ng-repeat="c in field.columns track by $index">'
    + '<input type="text" ng-model="row[$index]" ng-disabled="disabled" ng-change="store()"></td>'
    + '<td><button type="button" ng-disabled="disabled" ng-click="rows.splice( $index, 1 ); store()">&times;</button></td></tr>'
    + '</table><button type="button" ng-disabled="disabled" ng-click="rows.push( [] )">+</button>',
    function( scope ) {
        var value = scope.values[scope.field.key];
        scope.rows = value ? JSON.parse( value ) : [];
        scope.store = function() {
            scope.values[scope.field.key] = JSON.stringify( scope.rows.map( function( row ) {
                return scope.field.columns.map( function( c, i ) { return row[i] || ''; } );
            } ) );
            scope.changed();
        };
    } ) );

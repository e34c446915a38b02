/*
 * FIX_NUMBER, FLOAT_NUMBER and their UNIT_ forms: a number (or a placeholder such as [count]). With units the number
 * is shown as the stored value times the unit's factor.
 */
taskplanner.directive( 'tpNumberField', tpField(
    '<input type="text" class="tp-short" ng-model="shown" ng-disabled="disabled" ng-change="store()">'
    + ' <select ng-if="field.units.length" ng-model="unit.selected" ng-change="show()"'
    + ' ng-options="u as u.label for u in field.units"></select>',
    function( scope ) {
        var fixed = scope.field.type.indexOf( 'FIX' ) >= 0;
        var units = scope.field.units || [];
        var stored = Number( scope.values[scope.field.key] );
        scope.unit = { selected: units.filter( function( u ) { return Number.isInteger( stored * u.factor ); } )[0] || units[0] };
        scope.show = function() {
            var v = scope.values[scope.field.key];
            scope.shown = scope.unit.selected && v !== '' && !isNaN( v ) ? Number( v ) * scope.unit.selected.factor : v;
        };
        scope.store = function() {
            var v = scope.shown;
            if( scope.unit.selected && v !== '' && !isNaN( v ) ) {
                v = Number( v ) / scope.unit.selected.factor;
                v = fixed ? Math.round( v ) : v;
            }
            scope.values[scope.field.key] = v === undefined || v === null ? '' : String( v );
            scope.changed();
        };
        scope.show();
    } ) );

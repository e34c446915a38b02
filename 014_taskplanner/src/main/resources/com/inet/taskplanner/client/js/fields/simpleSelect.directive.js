/*
 * SELECT: a drop-down of the field's values. SELECT_INPUT: a text with the entries of the field's list
 * (service method selectinput_getdata) to choose from. SELECT_INPUT_MULTI: several entries, the value lists them
 * separated by commas.
 */
taskplanner.directive( 'tpSelectField', [ 'tpServer', function( tpServer ) {
    return {
        restrict: 'E',
        scope: { field: '=', values: '=', disabled: '=', changed: '&' },
        template: '<select ng-if="field.type === \'SELECT\'" ng-model="values[field.key]" ng-disabled="disabled"'
            + ' ng-change="changed()" ng-options="v.key as v.displayName for v in field.values"></select>'
            + '<span ng-if="field.type === \'SELECT_INPUT\'"><input type="text" list="{{listId}}" ng-model="values[field.key]"'
            + ' ng-disabled="disabled" ng-change="changed()" placeholder="{{field.display}}">'
            + '<datalist id="{{listId}}"><option ng-repeat="e in entries" value="{{e.value}}">{{e.label}}</option></datalist></span>'
            + '<select ng-if="field.type === \'SELECT_INPUT_MULTI\'" multiple ng-model="multi.selected" ng-disabled="disabled"'
            + ' ng-change="storeMulti()" ng-options="e.value as e.label for e in entries"></select>',
        link: function( scope ) {
            scope.listId = 'tp-list-' + scope.$id;
            scope.entries = [];
            var value = scope.values[scope.field.key];
            scope.multi = { selected: value ? value.split( ',' ) : [] };
            scope.storeMulti = function() {
                scope.values[scope.field.key] = scope.multi.selected.join( ',' );
                scope.changed();
            };
            if( scope.field.type !== 'SELECT' ) {
                tpServer.call( 'selectinput_getdata', { inputFieldId: String( scope.field.typeId ), chunkSize: 1000,
                                                        currentSize: 0, filter: '', customvalue: '' } ).then( function( data ) {
                    scope.entries = ( data && data.entries ) || [];
                } );
            }
        }
    };
} ] );

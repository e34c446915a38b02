/* The add-on beside a file or folder field: chooses the protocol (file system service) the path starts with. */
taskplanner.directive( 'tpFilechooserAddonButton', tpField(
    '<select ng-if="field.protocols.length > 1" ng-model="protocol" ng-change="choose( protocol )" ng-disabled="disabled"'
    + ' ng-options="p for p in field.protocols"><option value="">{{msg(\'taskplanner.protocol\')}}</option></select>',
    function( scope ) {
        scope.choose = function( protocol ) {
            var value = ( scope.values[scope.field.key] || '' ).replace( /^[a-z]+:\/\//i, '' );
            scope.values[scope.field.key] = protocol === 'file' ? value : protocol + '://' + value;
            scope.protocol = null;
            scope.changed();
        };
    } ) );

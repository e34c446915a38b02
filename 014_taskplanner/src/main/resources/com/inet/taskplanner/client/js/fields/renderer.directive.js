/*
 * Renders the fields of a trigger, job, series, result action or job condition as the server describes them, each
 * with the directive of its type, hiding and disabling fields by their conditions. changed({field}) is called after
 * a value was edited.
 */
taskplanner.directive( 'tpFields', [ 'tpModel', function( tpModel ) {
    var kinds = {
        BOOLEAN: 'boolean', COLOR: 'color', FILE: 'file', FOLDER: 'file', FILE_OR_FOLDER: 'file', NUMBER_RANGE: 'range',
        FIX_NUMBER: 'number', UNIT_FIX_NUMBER: 'number', FLOAT_NUMBER: 'number', UNIT_FLOAT_NUMBER: 'number',
        PASSWORD: 'password', DATE: 'datetime', TIME: 'datetime', DATE_TIME: 'datetime', GROUP: 'group', LABEL: 'label',
        LINK: 'link', SELECT: 'select', SELECT_INPUT: 'select', SELECT_INPUT_MULTI: 'select', STRING_TABLE: 'table',
        TEXTAREA: 'textarea', TEXTAREA_HTML: 'textarea', CURRENCY: 'currency'
    };
    var attrs = ' field="field" values="values" disabled="isDisabled( field )" changed="changed( { field: field } )"';
    function element( kind, name ) {
        return '<tp-' + name + ' ng-switch-when="' + kind + '"' + attrs + '></tp-' + name + '>';
    }
    return {
        restrict: 'E',
        scope: { fields: '=', values: '=', changed: '&' },
        template: '<div class="tp-field" ng-repeat="field in fields" ng-if="isVisible( field )" ng-switch="kind( field )">'
            + '<label class="tp-fieldlabel" ng-if="field.label">{{field.label}}</label>'
            + element( 'boolean', 'boolean-field' ) + element( 'color', 'color-field' ) + element( 'file', 'file-folder-field' )
            + element( 'range', 'number-range-field' ) + element( 'number', 'number-field' )
            + element( 'password', 'password-field' ) + element( 'datetime', 'date-time-field' )
            + element( 'group', 'group-field' ) + element( 'label', 'label-field' ) + element( 'link', 'link-field' )
            + element( 'select', 'select-field' ) + element( 'table', 'string-table-field' )
            + element( 'textarea', 'text-area-field' ) + element( 'currency', 'currency-field' )
            + '<tp-text-field ng-switch-default' + attrs + '></tp-text-field></div>',
        link: function( scope ) {
            scope.kind = function( field ) {
                return kinds[field.type] || 'text';
            };
            scope.isVisible = function( field ) {
                return tpModel.isVisible( field, scope.fields, scope.values );
            };
            scope.isDisabled = function( field ) {
                return tpModel.isDisabled( field, scope.fields, scope.values );
            };
        }
    };
} ] );

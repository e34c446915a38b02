/* CURRENCY: an amount (or a placeholder), checked by the server when the settings are validated. */
taskplanner.directive( 'tpCurrencyField', tpField(
    '<input type="text" class="tp-short tp-currency" ng-model="values[field.key]" ng-disabled="disabled"'
    + ' ng-change="changed()" placeholder="{{field.placeholder}}">' ) );

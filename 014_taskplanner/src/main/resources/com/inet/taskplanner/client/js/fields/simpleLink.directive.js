/* LINK: a link to the field's target, showing the field's value. */
taskplanner.directive( 'tpLinkField', tpField( '<a ng-href="{{field.target}}" target="_blank">{{field.value}}</a>' ) );

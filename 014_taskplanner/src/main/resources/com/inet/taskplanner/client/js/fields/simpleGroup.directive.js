/* GROUP: a headline over the fields that follow; the text is the field's value. */
taskplanner.directive( 'tpGroupField', tpField( '<h4 class="tp-group">{{field.value}}</h4>' ) );

/* LABEL: a text that is not edited; a value the server sent on a settings update replaces the first one. */
taskplanner.directive( 'tpLabelField', tpField(
    '<div class="tp-labeltext">{{values[field.key] !== undefined ? values[field.key] : field.value}}</div>' ) );

/*
 * Parses a status-code filter text into sets of included and excluded codes and decides whether a
 * given code passes. Tokens are found anywhere in the text, so separators and other characters
 * between them are ignored. An exclusion always beats an inclusion. When no codes are included,
 * every code that is not excluded passes.
 */
package com.inet.taskplanner.http.shared;

import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ResponseCodeCondition
{
  private final Set<Integer> includedCodes = new HashSet<>();

  private final Set<Integer> excludedCodes = new HashSet<>();

  public ResponseCodeCondition(@Nullable String statusCodeFilter)
  {
    parseCodeRanges(statusCodeFilter);
  }

  private void parseCodeRanges(@Nullable String input)
  {
    if( StringFunctions.isEmpty(input)) {
      return;
    }

    // A token is an optional "!", exactly three digits, and an optional "-" with three more
    // digits. For "200-204,!203", 200 to 204 are included and 203 excluded, so isAllowed(201) is
    // true, isAllowed(203) false and isAllowed(500) false.
    Pattern pattern = Pattern.compile("(!)?(\\d{3})(?:-(\\d{3}))?");
    Matcher matcher = pattern.matcher(input);

    while (matcher.find()) {
      // Check if it's an exclusion (starts with '!')
      boolean isExclusion = matcher.group(1) != null;
      int startCode = Integer.parseInt(matcher.group(2));
      // A reversed range such as "299-200" adds no codes because the loop below never runs.
      int endCode = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : startCode;

      for (int code = startCode; code <= endCode; code++) {
        if (isExclusion) {
          excludedCodes.add(code);
        } else {
          includedCodes.add(code);
        }
      }
    }
  }

  public boolean isAllowed( int code )
  {
    if (excludedCodes.contains(code)) {
      return false;
    }
    return includedCodes.isEmpty() || includedCodes.contains(code);
  }

  public boolean hasConditions()
  {
    // True when at least one code is included or excluded; empty or unmatched text gives false.
    return includedCodes.size() > 0 || excludedCodes.size() > 0;
  }

  /**
   * Summary entries report only the number of codes; for example "200-299" yields an included
   * count of 100.
   */
  public @Nonnull List<SummaryEntry> getSummary() {
    // add additional directions
    List<SummaryEntry> additionalTextList = new ArrayList<>();
    if (!includedCodes.isEmpty()) {
      additionalTextList.add(new SummaryEntry(
          TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.condition.summary.included"),
          TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.condition.summary.included.value", includedCodes.size())));
    }
    if (!excludedCodes.isEmpty()) {
      additionalTextList.add(new SummaryEntry(
          TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.condition.summary.excluded"),
          TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.job.condition.summary.excluded.value", excludedCodes.size())));
    }
    return additionalTextList;
  }
}

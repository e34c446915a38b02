package com.inet.taskplanner.server.api.common;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface provides a category of a supported factory extension.
 */
@PublicApi
public interface CategoryMessageProvider
{
	/**
	 * Return the category or a message which is used as a category.
	 * @param extensionName the extensionName of the schedule, action of replacement
	 * @return the category or <code>null</code> if it has no category message for the extension name
	 */
	@Nullable
	String getCategory(@Nonnull String extensionName );
}

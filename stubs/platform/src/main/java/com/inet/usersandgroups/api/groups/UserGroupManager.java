/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.groups;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * The user groups. The stand-in has one, the group of all users, whose fields it keeps in
 * "usersandgroups/groups.json" of the persistence.
 */
public abstract class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager() {

        @Override
        public UserGroup getGroup(GUID groupId) {
            if (!UsersAndGroups.GROUPID_ALLUSERS.equals(groupId)) {
                return null;
            }
            Map<String, String> fields = read().getOrDefault(groupId.toString(), new LinkedHashMap<>());
            return new UserGroup() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T getValue(UserGroupField<T> field) {
                    return (T)fields.get(field.getKey());
                }
            };
        }

        @Override
        public synchronized void updateGroupData(GUID groupId, MutableUserGroupData data) {
            if (!UsersAndGroups.GROUPID_ALLUSERS.equals(groupId)) {
                throw new IllegalArgumentException("No user group " + groupId);
            }
            Map<String, Map<String, String>> groups = read();
            Map<String, String> fields = groups.computeIfAbsent(groupId.toString(), id -> new LinkedHashMap<>());
            data.values.forEach((key, value) -> {
                if (value == null) {
                    fields.remove(key);
                } else {
                    fields.put(key, value.toString());
                }
            });
            try (Writer out = new OutputStreamWriter(file().getOutputStream(), StandardCharsets.UTF_8)) {
                new Gson().toJson(groups, out);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    };

    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    public abstract UserGroupManager.UserGroup getGroup(GUID groupId);

    public abstract void updateGroupData(GUID groupId, MutableUserGroupData data);

    private static PersistenceEntry file() {
        return Persistence.getInstance().resolve("usersandgroups/groups.json");
    }

    private static Map<String, Map<String, String>> read() {
        try (InputStream in = file().getInputStream()) {
            return in == null ? new LinkedHashMap<>() : new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                            new TypeToken<LinkedHashMap<String, Map<String, String>>>() {}.getType());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public interface UserGroup {

        <T> T getValue(UserGroupField<T> field);
    }
}

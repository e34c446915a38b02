/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.user.search.SearchTagActive;

/**
 * The user store of the stand-in: the accounts in "usersandgroups/users.json" of the persistence, the binary data of
 * an account under "usersandgroups/binary/&lt;key&gt;/&lt;account id&gt;". It always holds the administrator, whose
 * login name and password are the settings "admin.name" (default "admin") and "admin.password" (no default: while it
 * is unset the administrator cannot log in), and the system account, which cannot log in; both have every permission.
 * Further accounts are made with createUserAccount, with the permissions given there.
 */
public class FileUserManager extends UserManager {

    static final ConfigKey ADMIN_NAME = new ConfigKey("admin.name", "admin", String.class);

    static final ConfigKey ADMIN_PASSWORD = new ConfigKey("admin.password", null, String.class);

    private static final Gson GSON = new Gson();

    private static FileUserManager instance;

    private final Persistence persistence;

    private final Map<GUID, Account> accounts = new LinkedHashMap<>();

    private final List<UserEventListener> listeners = new CopyOnWriteArrayList<>();

    private FileUserManager(Persistence persistence) {
        this.persistence = persistence;
        Map<String, Account> stored = null;
        try (InputStream in = persistence.resolve("usersandgroups/users.json").getInputStream()) {
            if (in != null) {
                Type type = new TypeToken<LinkedHashMap<String, Account>>() {}.getType();
                stored = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), type);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        if (stored != null) {
            stored.forEach((id, account) -> accounts.put(account.id = GUID.valueOf(id), account));
        }
        accounts.computeIfAbsent(MASTER_ACCOUNT_ID, id -> new Account(id, "admin", null));
        accounts.computeIfAbsent(PRIVILEGED_ACCOUNT_ID, id -> new Account(id, "System", null));
    }

    /**
     * @return the user store of the data folder the server runs on now
     */
    public static synchronized FileUserManager get() {
        Persistence persistence = Persistence.getInstance();
        if (instance == null || instance.persistence != persistence) {
            instance = new FileUserManager(persistence);
        }
        return instance;
    }

    /**
     * @return true if the account is the administrator or the system account, or was given the permission
     */
    public static boolean hasPermission(GUID userAccountId, Permission permission) {
        if (MASTER_ACCOUNT_ID.equals(userAccountId) || PRIVILEGED_ACCOUNT_ID.equals(userAccountId)) {
            return true;
        }
        FileUserManager store = get();
        synchronized (store) {
            Account account = store.accounts.get(userAccountId);
            return account != null && account.permissions.contains(permission.toString());
        }
    }

    /**
     * @return the id of the active account with this login name and password; null if there is none
     */
    public synchronized GUID login(String name, String password) {
        if (name.equals(setting(ADMIN_NAME))) {
            String adminPassword = setting(ADMIN_PASSWORD);
            return adminPassword != null && !adminPassword.isEmpty() && adminPassword.equals(password) ? MASTER_ACCOUNT_ID : null;
        }
        for (Account account : accounts.values()) {
            if (account.active && name.equals(account.name) && account.password != null && account.password.equals(hash(password, account.password))) {
                return account.id;
            }
        }
        return null;
    }

    /**
     * Makes an active standard account.
     * @return the id of the new account
     * @throws IllegalArgumentException if the login name is taken
     */
    public GUID createUserAccount(String name, String password, Permission... permissions) {
        Account account;
        synchronized (this) {
            if (name.equals(setting(ADMIN_NAME)) || accounts.values().stream().anyMatch(a -> name.equals(a.name))) {
                throw new IllegalArgumentException("The login name is taken: " + name);
            }
            account = new Account(GUID.generateNew(), name, hash(password, null));
            for (Permission permission : permissions) {
                account.permissions.add(permission.toString());
            }
            accounts.put(account.id, account);
            save();
        }
        fire(listener -> listener.userAccountCreated(account));
        return account.id;
    }

    /**
     * Deactivates or reactivates an account; an inactive account cannot log in.
     */
    public void setActive(GUID userAccountId, boolean active) {
        Account account;
        synchronized (this) {
            account = accounts.get(userAccountId);
            if (account == null || account.active == active) {
                return;
            }
            account.active = active;
            save();
        }
        fire(active ? listener -> listener.userAccountReactivated(account) : listener -> listener.userAccountDeactivated(account));
    }

    /**
     * Deletes an account with its binary data.
     */
    public void deleteUserAccount(GUID userAccountId) {
        Account account = (Account)getUserAccount(userAccountId);
        if (account == null) {
            return;
        }
        fire(listener -> listener.userAccountBeforeDeleted(account));
        synchronized (this) {
            accounts.remove(userAccountId);
            save();
            for (PersistenceEntry key : persistence.resolve("usersandgroups/binary").getChildren()) {
                delete(key.resolve(userAccountId.toString()));
            }
        }
        fire(listener -> listener.userAccountDeleted(account));
    }

    @Override
    public UserAccount getCurrentUserAccount() {
        return getUserAccount(getCurrentUserAccountID());
    }

    @Override
    public GUID getCurrentUserAccountID() {
        return UserAccountScope.CURRENT.get();
    }

    @Override
    public synchronized UserAccount getUserAccount(GUID id) {
        return id == null ? null : accounts.get(id);
    }

    @Override
    public void registerListener(UserEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public InputStream getBinaryData(GUID userId, BinaryDataKey key) {
        try {
            return binary(userId, key).getInputStream();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void storeBinaryData(GUID userId, BinaryDataKey key, InputStream data, int length) {
        storeBinaryData(userId, key, data);
    }

    @Override
    public void storeBinaryData(GUID userId, BinaryDataKey key, InputStream data) {
        try (OutputStream out = binary(userId, key).getOutputStream()) {
            IOFunctions.copyData(data, out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void deleteBinaryData(GUID userId, BinaryDataKey key) {
        delete(binary(userId, key));
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs(BinaryDataKey key) {
        List<GUID> ids = new ArrayList<>();
        for (PersistenceEntry entry : persistence.resolve("usersandgroups/binary/" + key.name).getChildren()) {
            ids.add(GUID.valueOf(entry.getName()));
        }
        return ids.iterator();
    }

    @Override
    public void updateUserData(GUID userId, MutableUserData data) {
        Account before;
        Account after;
        synchronized (this) {
            after = accounts.get(userId);
            if (after == null) {
                throw new IllegalArgumentException("No user account " + userId);
            }
            before = GSON.fromJson(GSON.toJson(after), Account.class);
            before.id = userId;
        }
        fire(listener -> listener.userAccountBeforeUpdate(before));
        synchronized (this) {
            data.values.forEach((key, value) -> {
                if (value == null) {
                    after.fields.remove(key);
                } else {
                    after.fields.put(key, value.toString());
                }
            });
            save();
        }
        fire(listener -> listener.userAccountUpdated(before, after));
    }

    /**
     * Finds the accounts whose display name holds the term (ignoring case) and that meet every condition; a condition
     * looks at the tag "active", "useraccounttype" or the field of its name. The results come in the order the
     * accounts were made: the stand-in does not sort, and keeps no searches by their id.
     */
    @Override
    public synchronized SearchResult<GUID> search(String term, List<SearchCondition> conditions, List<?> sortOrTags, int max, SearchID searchId) {
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        for (Account account : accounts.values()) {
            boolean match = term == null || account.getDisplayName().toLowerCase().contains(term.toLowerCase());
            for (SearchCondition condition : conditions) {
                String field = condition.getField();
                String tag = field.equals("active") ? SearchTagActive.valueAsString(account.active)
                                : field.equals("useraccounttype") ? account.type.name() : account.fields.get(field);
                match &= Objects.equals(tag, condition.getValue()) == (condition.getOperator() == SearchCondition.SearchTermOperator.Equals);
            }
            if (match && entries.size() < max) {
                entries.add(() -> account.id);
            }
        }
        return () -> entries;
    }

    private PersistenceEntry binary(GUID userId, BinaryDataKey key) {
        return persistence.resolve("usersandgroups/binary/" + key.name + "/" + userId);
    }

    private static void delete(PersistenceEntry entry) {
        try {
            entry.delete();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void save() {
        Map<String, Account> stored = new LinkedHashMap<>();
        accounts.forEach((id, account) -> stored.put(id.toString(), account));
        try (Writer out = new OutputStreamWriter(persistence.resolve("usersandgroups/users.json").getOutputStream(), StandardCharsets.UTF_8)) {
            GSON.toJson(stored, out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void fire(Consumer<UserEventListener> event) {
        List<UserEventListener> all = new ArrayList<>(listeners);
        all.addAll(ServerPluginManager.getInstance().get(UserEventListener.class));
        all.forEach(event);
    }

    private static String setting(ConfigKey key) {
        return ConfigurationManager.getInstance().getCurrent().get(key);
    }

    /**
     * @param stored a stored hash whose salt to use; null for a new salt
     * @return "salt:hash" of the password, PBKDF2 with SHA-256
     */
    private static String hash(String password, String stored) {
        byte[] salt = new byte[16];
        if (stored == null) {
            new SecureRandom().nextBytes(salt);
        } else {
            salt = Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')));
        }
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * An account as the store keeps it.
     */
    private static class Account implements UserAccount {

        private transient GUID id;

        private String name;

        private String password;

        private boolean active = true;

        private UserAccountType type = UserAccountType.Standard;

        private Set<String> permissions = new HashSet<>();

        private Map<String, String> fields = new LinkedHashMap<>();

        Account(GUID id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }

        @Override
        public GUID getID() {
            return id;
        }

        /**
         * @return the login name; the administrator's is the setting
         */
        @Override
        public String getDisplayName() {
            return MASTER_ACCOUNT_ID.equals(id) ? setting(ADMIN_NAME) : name;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getValue(UserField<T> field) {
            return (T)fields.get(field.getKey());
        }
    }
}

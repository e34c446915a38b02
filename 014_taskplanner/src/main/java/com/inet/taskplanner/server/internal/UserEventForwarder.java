package com.inet.taskplanner.server.internal;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;

/**
 * Forwards events from user admin module to the task admin module
 */
public class UserEventForwarder implements UserEventListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountCreated( UserAccount userInformation )
    {
        // Every callback forwards its arguments unchanged to the TaskManagerImpl singleton,
        // looked up per event rather than cached.
        TaskManagerImpl.getInstance().userAccountCreated( userInformation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountUpdated( UserAccount userInformationBefore, UserAccount userInformationAfter )
    {
        // The before and after states are passed on in the same order.
        TaskManagerImpl.getInstance().userAccountUpdated( userInformationBefore, userInformationAfter );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeactivated( UserAccount userInformation )
    {
        TaskManagerImpl.getInstance().userAccountDeactivated( userInformation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountReactivated( UserAccount userInformation )
    {
        TaskManagerImpl.getInstance().userAccountReactivated( userInformation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountBeforeDeleted( UserAccount userInformation )
    {
        // Deletion arrives as two separate events, both forwarded, so the manager sees the account
        // before and after removal.
        TaskManagerImpl.getInstance().userAccountBeforeDeleted( userInformation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeleted( UserAccount userInformation )
    {
        TaskManagerImpl.getInstance().userAccountDeleted( userInformation );
    }

}

package com.inet.taskplanner.server.api.action;

import com.inet.annotations.PublicApi;

/**
 * The qualification which must be fulfilled to actually execute the action.
 *
 */
@PublicApi
public enum ExecutionQualification
{
                                  /**
                                   * The actual {@link ResultAction} will be executed if at least one
                                   * condition is fulfilled at the actual time.
                                   */
                                  AT_LEAST_ONE_CONDITION_IS_FULFILLED {
                                      @Override
                                      public boolean mustHandleResults( int branchesWithFulfilledConditions, int branches )
                                      {
                                          // Each constant receives the fulfilled branch count
                                          // first and the total second, whatever the parameter is
                                          // named.
                                          return branchesWithFulfilledConditions > 0;
                                      }
                                  },

    /**
     * The actual {@link ResultAction} is executed only if all conditions are fulfilled at the actual time.
     */
                                  ALL_CONDITIONS_ARE_FULFILLED {
                                      @Override
                                      public boolean mustHandleResults( int fulfilledBranches, int branches )
                                      {
                                          // At least one fulfilled branch is required, so (0, 0)
                                          // gives false even though the counts are equal.
                                          return fulfilledBranches > 0 && fulfilledBranches == branches;
                                      }
                                  },

    /**
     * The actual {@link ResultAction} is executed only if none of the conditions are fulfilled at the actual time.
     */
                                  NO_CONDITION_IS_FULFILLED {
                                      @Override
                                      public boolean mustHandleResults( int fulfilledBranches, int branches )
                                      {
                                          // With no branches there is nothing unfulfilled, so (0,
                                          // 0) gives false while (0, 3) gives true.
                                          return branches > 0 && fulfilledBranches == 0;
                                      }
                                  },

    /**
     * The actual {@link ResultAction} is executed always.
     */
                                  ALWAYS {
                                      @Override
                                      public boolean mustHandleResults( int fulfilledBranches, int branches )
                                      {
                                          // Ignores both counts, so it runs even when there are no
                                          // branches.
                                          return true;
                                      }
                                  };

    /**
     * @param fulfilledBranches the number of branches with fulfilled conditions
     * @param branches the number of branches with conditions
     * @return true if the results must be handled, false if not
     */
    public abstract boolean mustHandleResults( int fulfilledBranches, int branches );
}

/*
 * Runs one of seven OpenFluxVerificationActivity steps selected by mode. The steps are scheduling
 * a poll or a poll check, failing at a deadline, cancelling from onCreate, requesting a profile,
 * discarding a record, and, for any mode above 5, reporting a failed save.
 */
package net.torsaria.mobile;

public final class VerificationRunnable implements Runnable {
    public final int mode;
    public final OpenFluxVerificationActivity activity;

    public VerificationRunnable(OpenFluxVerificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                OpenFluxVerificationActivity.invokeSchedulePoll(activity);
                break;
            case 1:
                OpenFluxVerificationActivity.invokeSchedulePollCheck(activity);
                break;
            case 2:
                OpenFluxVerificationActivity.invokeDeadlineFailure(activity);
                break;
            case 3:
                OpenFluxVerificationActivity.invokeOnCreateCancel(activity);
                break;
            case 4:
                OpenFluxVerificationActivity.invokeRequestProfile(activity);
                break;
            case 5:
                OpenFluxVerificationActivity.invokeDiscardRecord(activity);
                break;
            default:
                OpenFluxVerificationActivity.invokeSaveFailed(activity);
        }
    }
}

// Part of the stand-in phone: its job scheduler keeps the work enqueued with each job (Robolectric's
// keeps the job alone), so that the phone can run the app's jobs with their work, as the system does.
package stub.device

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class PhoneJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queued.getOrPut(job.id) { ArrayList() }.add(work)
        return super.enqueue(job, work)
    }

    companion object {
        /** Work waiting for its job to run, by job id. */
        val queued = HashMap<Int, ArrayList<JobWorkItem>>()
    }
}

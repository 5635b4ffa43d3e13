package kd.isc.iscb.platform.core.job;

/**
 * Builds again a job of its type from the title and parameter the job gave.
 */
public interface JobFactory {
    String getType();

    Job restore(String title, String param);

    String getOwnerEntity();
}

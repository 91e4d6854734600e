// Stand-in for the permissions library's retry callback type (PermissionsDispatcher's
// PermissionRequest), which no registry here serves: PermissionRequester's retries implement it,
// and the rationale dialog's OK runs it.
package permissions.dispatcher;

public interface PermissionRequest {

    void proceed();
}

// Stand-in for the permissions library's retry callback type (a.a.a_2), which no registry here
// serves: PermissionRequester's retries implement it, and the rationale dialog's OK runs it.
package a.a;

public interface a_2 {

    void a();
}

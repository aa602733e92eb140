// Stand-in for the generated-code runtime's function types: the one-argument procedure.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
    public interface _void_P1_E0<P1> {
        void invoke(P1 p);
    }
}

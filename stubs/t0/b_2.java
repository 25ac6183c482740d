/* Plain stand-in for Flutter's binary reply: it gets the reply envelope of one message. */
package t0;

public interface b_2 {
    void q(Object reply);
}

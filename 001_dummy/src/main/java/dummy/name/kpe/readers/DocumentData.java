/*
 * An empty Serializable class with no fields or methods of its own.
 */
package dummy.name.kpe.readers;

import java.io.Serializable;

public class DocumentData implements Serializable {
}

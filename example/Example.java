import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.text.TextTransformer;
import com.dalverix.pisces.text.TextTransformerFactory;

/**
 * Builds a transformer from a transformation file and prints what it makes of an input file.
 * Usage: Example transformation.xml input.txt
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TextTransformer transformer = (TextTransformer) new TextTransformerFactory()
                .getTransformer("orders", args[0]);
        DataObject dataObject = transformer.transfer(args[1]);
        System.out.println(dataObject);
    }
}

import com.norlerio.data.iso2709.Record;
import com.norlerio.data.iso2709.RecordReader;
import com.norlerio.data.iso2709.ValidationFailure.ValidationFailure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ISO 2709 records of a file one by one and prints, for each, the message of every
 * validation failure and then its text display. After mvn -B package, run it with
 * java -cp target/classes examples/PrintRecords.java file.mrc
 */
public class PrintRecords {

	public static void main(String[] args) throws IOException {
		try (InputStream stream = new FileInputStream(args[0])) {
			RecordReader reader = new RecordReader(stream);
			Record record;
			while ((record = reader.getNext()) != null) {
				for (ValidationFailure failure : record.validate()) {
					System.out.println(failure.getMessage());
				}
				System.out.println(record.toTextDisplayFormat());
			}
		}
	}
}

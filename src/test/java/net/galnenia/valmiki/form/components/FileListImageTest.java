/*
 * Tests FileListData and ImageData against stub services. Files records uploads, returns a list id
 * of L plus the count saved, gives back the saved files only for L2, and lists five items by
 * uploader; seen renders what u1 may see and delete, given each uploader's authority and the role.
 * Services come from the context's extras under the interface name plus .class, ahead of any bean
 * provider. Saving pending uploads with no service fails with FormException.
 */
package net.galnenia.valmiki.form.components;

import static net.galnenia.valmiki.form.components.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.util.InputFile;
import net.galnenia.valmiki.form.FormContext;
import net.galnenia.valmiki.form.FormException;
import net.galnenia.valmiki.form.FormRole;

class FileListImageTest {

	static class Files implements FileListService {
		final List<InputFile> saved = new ArrayList<>();

		public List<FileItem> loadFileList(String uid, FFileList fileList, FormContext context) {
			List<FileItem> items = new ArrayList<>();
			// Five items: u1 twice, one of them read-only as marked by the trailing !, then one
			// each for u2 to u4; the operator is the first two characters.
			for (String s : List.of("u1", "u1!", "u2", "u3", "u4")) {
				FileItem item = new FileItem();
				item.setOperator(s.substring(0, 2));
				item.setReadOnly(s.endsWith("!"));
				items.add(item);
			}
			return items;
		}

		/**
		 * Returns L plus the total saved so far, so one save of two files gives L2.
		 */
		public String save(FileListData data, FFileList fileList, FormContext context) {
			saved.addAll(List.of(data.getUploads()));
			return "L" + saved.size();
		}

		public List<InputFile> loadFiles(String uid, FFileList fileList, FormContext context) {
			// Only the id of that save finds files.
			return uid.equals("L2") ? saved : null;
		}
	}

	static ImageService images(String prefix) {
		return new ImageService() {
			public String getUrl(String id, FImage image, FormContext context) { return prefix + id; }
			public String save(ImageData data, FImage image, FormContext context) { return "IMG"; }
		};
	}

	FFileList files = named(new FFileList(), "files");
	FImage photo = named(new FImage(), "photo");
	FormContext context = new FormContext(form(page("p", files, photo)));
	Operators operators = new Operators();
	FileListData list = (FileListData) context.getData("p.files");
	ImageData image = (ImageData) context.getData("p.photo");

	{
		// An empty role grants nothing on files, so visibility below comes only from the
		// operators' authorities and what is later added to the role.
		context.setOperatorProvider(operators);
		context.setRole(new FormRole());
	}

	/** u1看到的文件：上传人，只读的加!，可删除的加+ */
	String seen() throws Exception {
		List<String> seen = new ArrayList<>();
		for (FileItem item : list.getItems(files, context))
			seen.add(item.getOperator() + (item.isReadOnly() ? "!" : "") + (item.isDeletable() ? "+" : ""));
		return String.join(",", seen);
	}

	@Test
	void fileListSavesUploadsAndShowsItemsByAuthority() throws Exception {
		Files service = new Files();
		context.setExtra(FileListService.class.getName() + ".class", service);
		InputFile a = new InputFile() { }, b = new InputFile() { };
		// A single file and then a list of one both add uploads, so a and b are saved together.
		context.setValue("p.files", a);
		context.setValue("p.files", List.of(b));
		assertNull(list.getItems(files, context), "nothing saved yet");
		list.save(files, context);
		assertEquals("L2", list.getFileListId());
		assertEquals(List.of(a, b), service.saved);
		assertEquals(List.of(a, b), list.getFiles(files, context));

		// Of the visible items, u1's own item that is not read-only and u2's writable one can be
		// deleted, while u1's read-only item and u4's readonly one cannot.
		operators.authorities.put("u2", Set.of("writable"));
		operators.authorities.put("u3", Set.of("hidden"));
		operators.authorities.put("u4", Set.of("readonly"));
		assertEquals("u1+,u1!,u2+,u4", seen(), "another operator's hidden files are left out");
		// all shows u3's hidden item; deletable then makes every item that is not read-only
		// deletable, including those of u3 and u4.
		context.getRole().addAuthority("p.files", "all");
		assertEquals("u1+,u1!,u2+,u3,u4", seen());
		context.getRole().addAuthority("p.files", "deletable");
		assertEquals("u1+,u1!,u2+,u3+,u4+", seen());
	}

	@Test
	void imageServiceComesFromTheExtrasBeforeTheBeanProvider() throws Exception {
		// The bean provider supplies the image service while no extra is set; once the extra is
		// set it is used for later getUrl calls.
		context.setBeanProvider((type, name) -> type == ImageService.class ? images("/bean/") : null);
		context.setValue("p.photo", new InputFile() { });
		assertNull(image.getUrl(photo, context), "no image id before save");
		image.save(photo, context);
		assertEquals("/bean/IMG", image.getUrl(photo, context));
		context.setExtra(ImageService.class.getName() + ".class", images("/extra/"));
		assertEquals("/extra/IMG", image.getUrl(photo, context));
	}

	@Test
	void saveWithoutServiceGivesFormException() throws Exception {
		list.save(files, context); // nothing to upload: no service needed
		image.save(photo, context);
		// With a pending upload, each save needs a service and, none being set in extras or a bean
		// provider, throws FormException.
		list.add(new InputFile() { });
		image.setValue(new InputFile() { }, photo, context);
		assertThrows(FormException.class, () -> list.save(files, context));
		assertThrows(FormException.class, () -> image.save(photo, context));
	}
}

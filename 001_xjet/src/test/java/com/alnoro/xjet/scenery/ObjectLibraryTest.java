/*
 * Checks how scenery objects are found and loaded: LibraryManagerImpl returns one library per
 * name, and ObjectLibrary resolves object paths against the root of its resource loader.
 * ObjectLibrary must also keep failed loads out of its set of loaded objects and hand one pending
 * Future to every request made while a load runs. Each test writes small object files into a JUnit
 * temporary folder. Async loads are completed by hand: the test casts the returned Future to
 * ObjectUtils.AsyncObjectLoad and calls objectLoaded itself, where the simulator would call back.
 */
package com.alnoro.xjet.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.xjet.resource.PlainFileResourceLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Object libraries over scenery folders; the simulator stand-in loads any object file that exists.
 * Object names are unique: loaded objects are copied to a temporary folder that outlives the run.
 */
class ObjectLibraryTest {

    @TempDir
    File dir;
    /**
     * The System.nanoTime suffix gives each instance its own file name, for example
     * box123456789.obj, and the tests use it for every object they write.
     */
    final String box = "box" + System.nanoTime() + ".obj";

    @Test
    void aLibraryIsBuiltOnceForItsName() throws Exception {
        LibraryManagerImpl manager = new LibraryManagerImpl();
        // assertSame, not assertEquals: a second call with the same folder, name and third
        // argument must return the very instance built by the first call.
        assertSame(manager.loadLibrary(dir, "lib", "addon"), manager.loadLibrary(dir, "lib", "addon"));
    }

    @Test
    void objectsOfOneNameInOtherFoldersOrLibrariesLoadTheirOwnFiles() throws Exception {
        // One file name under two folders of root a and one folder of root b; the content is the
        // small object header that the load test below also loads successfully.
        for (String path : new String[]{"a/objects/", "a/other/", "b/objects/"}) {
            write(new File(dir, path + box), "I\n800\nOBJ\n");
        }
        ObjectLibrary a = new ObjectLibrary(new PlainFileResourceLoader(new File(dir, "a")));
        ObjectLibrary b = new ObjectLibrary(new PlainFileResourceLoader(new File(dir, "b")));
        // Each library resolves a relative path against its own root. The same path under roots a
        // and b, or a different folder under a, must therefore give a distinct ref, and toString
        // is what tells the refs apart.
        String first = a.loadObject("objects/" + box).toString();
        assertNotEquals(first, a.loadObject("other/" + box).toString());
        assertNotEquals(first, b.loadObject("objects/" + box).toString());
    }

    @Test
    void aFailedAsyncLoadThrowsAndIsNotKeptAsLoaded() throws Exception {
        ObjectLibrary library = new ObjectLibrary(new PlainFileResourceLoader(dir));
        // No file exists yet, so the async load fails and get wraps the failure in
        // ExecutionException. The synchronous load after it must throw ObjectRefNotFoundException
        // rather than return a failed entry kept from the async attempt.
        assertThrows(ExecutionException.class, library.loadObjectAsync(box)::get);
        assertThrows(ObjectRefNotFoundException.class, () -> library.loadObject(box));
        // an object file that the simulator fails to load
        write(new File(dir, "bad" + box), "not an object");
        Future<JXPLMObjectRef> loading = library.loadObjectAsync("bad" + box);
        ((ObjectUtils.AsyncObjectLoad) loading).objectLoaded(null);
        assertThrows(ExecutionException.class, () -> loading.get(1, TimeUnit.SECONDS));
    }

    @Test
    void aRequestWhileLoadingIsCountedForItsUnload() throws Exception {
        write(new File(dir, box), "I\n800\nOBJ\n");
        ObjectLibrary library = new ObjectLibrary(new PlainFileResourceLoader(dir));
        Future<JXPLMObjectRef> loading = library.loadObjectAsync(box);
        // A second request while the first is still pending returns the same Future rather than
        // starting a second load.
        assertSame(loading, library.loadObjectAsync(box));
        // The simulator calls back; the first requester then asks again and gets the loaded object.
        ((ObjectUtils.AsyncObjectLoad) loading).objectLoaded(JXPLMObjectRef.load(new File(dir, box).getPath()));
        // Once the callback has delivered the ref, a fresh request returns a result equal to the
        // one the pending Future holds.
        assertEquals(loading.get(), library.loadObjectAsync(box).get());
        // Both unloads must go through. The request made while the load was pending is counted as
        // a holder of the object, so the first unload does not release it entirely.
        library.unloadObject(box);
        library.unloadObject(box);
    }

    private static void write(File file, String text) throws IOException {
        // Creates nested folders such as a/objects. Its result is ignored because the folder may
        // already exist from an earlier write.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}

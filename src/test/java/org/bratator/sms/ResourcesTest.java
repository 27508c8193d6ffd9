/*
 * Checks that resource numbers agree between the generated R class and the packaged resources, in
 * both directions. The first pass scans every .java file under src/main/java/org for R.type.name
 * references. It reads each number by reflection and asks the packaged Resources which name owns
 * it. The second pass walks every field of every nested R class and compares numbers wherever the
 * packaged resources know the name. Paths are relative to the test's working directory.
 */
package org.bratator.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.nortator.sms.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every com.nortator.sms.R field that the main code names is packaged under that type and name, and every
 * packaged resource that R.java names keeps R.java's number.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void resourcesKeepTheNumbersOfR() throws Exception
    {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The lookbehind drops android.R references, so android.R.string.ok is not read as
        // R.string.ok. Group 1 is the type and group 2 the name: R.id.lock gives id and lock.
        Pattern ref = Pattern.compile("(?<!android\\.)\\bR\\.(\\w+)\\.(\\w+)");
        List<Path> sources;
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java/org")))
        {
            sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        int checked = 0;
        for (Path source : sources)
        {
            Matcher m = ref.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
            while (m.find())
            {
                String name = m.group(1) + "/" + m.group(2);
                // Nested R classes have binary names with a dollar sign, so R.id.lock is looked up
                // as com.nortator.sms.R$id. Its static field is then read with a null receiver.
                int id = Class.forName("com.nortator.sms.R$" + m.group(1)).getField(m.group(2)).getInt(null);
                try
                {
                    // getResourceName answers package:type/name, so equality means the number
                    // points at the resource the source named.
                    assertEquals(source.getFileName() + " " + name, "com.nortator.sms:" + name, res.getResourceName(id));
                }
                catch (Resources.NotFoundException ex)
                {
                    fail(source.getFileName() + " " + name + " is not packaged");
                }
                checked++;
            }
        }
        // Guards against a scan that finds nothing, for example one run from another working
        // directory, which would otherwise pass without checking anything.
        assertTrue(checked > 100);

        for (Class<?> type : R.class.getDeclaredClasses())
        {
            for (Field f : type.getDeclaredFields())
            {
                int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.nortator.sms");
                // getIdentifier gives 0 for names that are not packaged, and those fields are
                // skipped rather than failed.
                if (id != 0)
                {
                    assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
                }
            }
        }
    }
}

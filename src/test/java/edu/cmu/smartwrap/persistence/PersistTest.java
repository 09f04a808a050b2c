package edu.cmu.smartwrap.persistence;

import static edu.cmu.smartwrap.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;

/** Needs the PostgreSQL database of jdbc.properties, as .ci/run sets it up. */
public class PersistTest {

    static int persist(String wrapper) throws Exception {
        HttpResponse<byte[]> response = post("/Persist", "wrapper", wrapper, "wrappername", "w1");
        assertEquals(200, response.statusCode());
        return new JSONObject(text(response)).getInt("progid");
    }

    @Test
    public void persistStoresTheWrapperAndAnswersItsId() throws Exception {
        String wrapper = program(1).toString();
        int first = persist(wrapper);
        assertEquals(wrapper, JDBCPersistence.getInstance().getProgram(first).toString());
        assertTrue(persist("[\"begin\"]") > first);
        assertEquals(400, post("/Persist", "wrappername", "w1").statusCode());
        assertEquals(400, post("/Persist", "wrapper", "not json", "wrappername", "w1").statusCode());
    }

    @Test
    public void commandLineStoresAProgramAndListsTheStoredOnes() throws Exception {
        String err = ok("edu.cmu.smartwrap.persistence.JDBCPersistence", "[\"begin\", [\"endTable\"]]", "name").err;
        int id = Integer.parseInt(err.replaceAll("(?s).*OUTPUT: \\{\"progid\":(\\d+)\\}.*", "$1"));
        assertTrue(err, err.contains(String.format("PROGRAM[%02d]: [\"begin\",[\"endTable\"]]", id)));
        assertTrue(err, err.contains("PROGRAM[01]: "));
    }
}

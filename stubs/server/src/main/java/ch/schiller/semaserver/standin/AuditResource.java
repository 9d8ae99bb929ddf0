// Stand-in for the remote server: stores audit messages through the local audit message service.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.ecg.pdms.dto.v1.AuditMessageDTO;
import ch.schiller.persistence.spi.IAuditMessageService;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("private/v1/audit")
public class AuditResource {

    @POST
    public void store(AuditMessageDTO dto) {
        local(IAuditMessageService.class).storeAuditMessage(dto.getAuditMessage());
    }
}

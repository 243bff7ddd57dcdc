package eu.torveren.client4jira.service.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This is the service that provides the factory to be bound to the collection service.
*/
public class AppWidgetService extends RemoteViewsService {

        @Override
        public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // Uses the application context so the factory does not hold on to the service itself.
            return new IssueRemoteViewsFactory(this.getApplicationContext(), intent);
        }

}

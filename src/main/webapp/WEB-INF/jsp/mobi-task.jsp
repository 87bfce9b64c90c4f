<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Tasks</title>
<style>body { font-family: sans-serif; margin: 1em; } label { display: block; margin: .5em 0; } #message { color: #b00; }</style>
</head>
<body>
<h1>Tasks</h1>
<p><a href="logout">Sign out</a></p>
<p id="message"></p>
<ul id="tasks"></ul>
<p><button id="previous">Previous</button> <span id="total"></span> <button id="next">Next</button></p>
<form id="form" hidden></form>
<script>
var page = 0, elements = [];
var form = document.getElementById('form');

function post(url, params) {
    return fetch(url, {method: 'POST', body: new URLSearchParams(params)})
        .then(function (response) { return response.text(); })
        .then(function (text) { try { return JSON.parse(text); } catch (e) { return text; } });
}

function show(answer) {
    document.getElementById('message').textContent =
        typeof answer === 'string' ? answer : answer.error || JSON.stringify(answer);
}

function add(parent, tag, text) {
    var child = parent.appendChild(document.createElement(tag));
    if (text !== undefined) child.textContent = text;
    return child;
}

function loadList() {
    post('getTaskList', {page: page}).then(function (answer) {
        if (answer.error) show(answer);
        var list = document.getElementById('tasks'), tasks = answer.tasklist || [];
        list.textContent = '';
        tasks.forEach(function (task) {
            var link = add(add(list, 'li'), 'a', task.description + ' (' + task.type + ')');
            link.href = '#';
            link.onclick = function () { openForm(task.id); return false; };
        });
        document.getElementById('total').textContent = 'Page ' + (page + 1) + ', ' + answer.totalAvailableTasks + ' tasks in all';
        document.getElementById('previous').disabled = page === 0;
        document.getElementById('next').disabled = tasks.length === 0;
    });
}

function key(element) {
    return element.section ? element.section + ':' + element.id : element.id;
}

function draw(element) {
    if (element.type === 'formtitle') return add(form, 'h2', element.label);
    var label = add(form, 'label', element.label + ' '), control;
    var values = element.values || {}, value = element.value || '';
    if (element.type === 'outputbox') {
        add(label, 'output', value);
    } else if (element.type === 'radiobutton') {
        Object.keys(values).forEach(function (text) {
            var radio = add(add(label, 'label', text + ' '), 'input');
            radio.type = 'radio';
            radio.name = key(element);
            radio.value = values[text];
            radio.checked = value === values[text];
        });
    } else if (element.type === 'select' || element.type === 'multiselect') {
        control = add(label, 'select');
        control.multiple = element.type === 'multiselect';
        Object.keys(values).forEach(function (sent) {
            var option = add(control, 'option', values[sent]);
            option.value = sent;
            option.selected = value.split(',').indexOf(sent) >= 0;
        });
    } else {
        control = add(label, element.type === 'textarea' ? 'textarea' : 'input');
        if (element.type === 'checkbox') {
            control.type = 'checkbox';
            control.checked = value === 'true';
        } else {
            control.value = value;
        }
        if (element.passwordType) control.type = 'password';
        if (element.type === 'datepicker') control.placeholder = element.format || '';
        if (element.validationExpression) control.pattern = element.validationExpression;
        control.readOnly = !!element.readOnly;
    }
    if (control) {
        control.name = key(element);
        control.required = element.required;
    }
}

function formData() {
    var data = {};
    elements.forEach(function (element) {
        if (element.type === 'formtitle' || element.type === 'outputbox') return;
        var control = form.elements[key(element)];
        if (element.type === 'checkbox') {
            data[key(element)] = String(control.checked);
        } else if (element.type === 'multiselect') {
            data[key(element)] = Array.prototype.map.call(control.selectedOptions, function (option) { return option.value; });
        } else {
            data[key(element)] = control.value;
        }
    });
    return JSON.stringify(data);
}

function button(text, url, withData, taskId) {
    var action = add(form, 'button', text);
    action.type = 'button';
    action.onclick = function () {
        if (withData && !form.reportValidity()) return;
        var params = {taskId: taskId};
        if (withData) params.formData = formData();
        post(url, params).then(function (answer) {
            show(answer);
            form.hidden = true;
            loadList();
        });
    };
}

function openForm(taskId) {
    post('renderForm', {taskId: taskId}).then(function (answer) {
        form.textContent = '';
        form.hidden = !!answer.error;
        if (answer.error) return show(answer);
        show('');
        elements = answer.formElements;
        var section = null;
        elements.forEach(function (element) {
            if (element.type !== 'formtitle' && element.section && element.section !== section) {
                section = element.section;
                add(form, 'h3', section);
            }
            draw(element);
        });
        if (answer.tasktype === 'pipa') {
            button('Start', 'initProcess', true, taskId);
        } else if (answer.tasktype === 'pa') {
            if (answer.taskstate === 'READY') button('Claim', 'claimProcess', false, taskId);
            if (answer.taskstate === 'CLAIMED') button('Revoke', 'revokeProcess', false, taskId);
            button('Save', 'saveProcess', true, taskId);
            button('Complete', 'completeProcess', true, taskId);
        } else {
            button('Dismiss', 'dismissProcess', false, taskId);
        }
    });
}

document.getElementById('previous').onclick = function () { page--; loadList(); };
document.getElementById('next').onclick = function () { page++; loadList(); };
loadList();
</script>
</body>
</html>
